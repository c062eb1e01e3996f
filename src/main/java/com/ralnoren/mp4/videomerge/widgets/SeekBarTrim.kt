/*
 * Draws a horizontal strip of frame thumbnails with two draggable trim handles and shades
 * everything outside the selected range. All positions are pixel x values in strip coordinates.
 * Each is drawn shifted by `start`, the scroll offset. Dividing a position by `widthBitmap` gives
 * a frame index. A touch-down picks the left handle, the right handle or neither. Moves then drag
 * that handle or scroll the strip and report times through `listener`. Lifting a dragged handle
 * reports the start and end frame indices. `setTimeStart`/`setTimeEnd` place the handles from
 * frame indices.
 */
package com.ralnoren.mp4.videomerge.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.LongSparseArray
import android.view.MotionEvent
import android.view.View

import com.ralnoren.mp4.videomerge.R

class SeekBarTrim : View {

    private var thumbBar: Bitmap? = null
    private var bitmaps: LongSparseArray<Bitmap>? = null

    /**
     * Handle x positions before the scroll offset is added; `onDraw` and the hit tests both add or
     * subtract `start`.
     */
    private var posThumbSeek1: Float = 0f
    private var posThumbSeek2: Float = 0f
    private var isTouchThumbSeek1: Boolean = false
    private var isTouchThumbSeek2: Boolean = false
    private var xPrevious: Float = 0f
    lateinit private var paint: Paint

    private var maxLenght: Int = 0
    /**
     * Scroll offset added to every drawn x; it stays at or below 0 because scrolling right is
     * clamped to 0.
     */
    var start: Float = 0f
    var widthBitmap: Int = 100
    var heightThumb: Int = 100
    var isFinish: Boolean = false

    /**
     * Pixel positions that track the handles, used to derive frame indices and reported times.
     */
    private var timeStart: Float = 0f
    private var timeEnd: Float = 0f

    /**
     * The dimensions are read before `init()` because `init()` scales the thumb to `heightThumb`;
     * the other constructors keep the default of 100.
     */
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        val ta = context!!.obtainStyledAttributes(attrs, R.styleable.SeekBarTrim)
        heightThumb = ta.getDimensionPixelSize(R.styleable.SeekBarTrim_heightThumb, 100)
        widthBitmap = ta.getDimensionPixelSize(R.styleable.SeekBarTrim_widthBitmap, 100)
        ta.recycle()
        init()
    }

    constructor(context: Context?) : super(context) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    private fun init() {
        thumbBar = BitmapFactory.decodeResource(context.resources, R.drawable.ic_seekbar_running)
        // Scale the thumb to heightThumb while keeping its aspect ratio
        val k = heightThumb * thumbBar!!.width.toFloat() / thumbBar!!.height.toFloat()
        // For example, a 40x80 drawable with `heightThumb` 100 gives k = 100*40/80 = 50, so the
        // thumb becomes 50x100.
        thumbBar = Bitmap.createScaledBitmap(thumbBar, k.toInt(), heightThumb, true)
        bitmaps = LongSparseArray()
        paint = Paint()
        paint.color = context.resources.getColor(R.color.color_grey_transparent)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(
                View.MeasureSpec.getSize(widthMeasureSpec),
                View.MeasureSpec.getSize(heightMeasureSpec)
        )
        // Each measure pass puts the right handle one thumb width left of `timeEnd` and reports
        // the end time; with `timeEnd` 500 and `widthBitmap` 100 that is updateTime(5000, true).
        posThumbSeek2 = timeEnd - thumbBar!!.width
        listener?.updateTime(timeEnd / widthBitmap * 1000, true)
    }

    override fun onDraw(canvas: Canvas?) {
        // Nothing is drawn until thumbnails are set, or once `isFinish` is true.
        if (bitmaps == null || isFinish) return

        var currentStart = start
        // Keys are read as 0..size-1. A missing or recycled bitmap is skipped without advancing x,
        // so later frames close the gap.
        for (i in 0 until bitmaps!!.size()) {
            if (bitmaps!![i.toLong()] != null && !bitmaps!![i.toLong()].isRecycled) {
                canvas?.drawBitmap(bitmaps!![i.toLong()], currentStart, 0f, null)
                currentStart += bitmaps!![i.toLong()].width
            }
        }
        canvas?.drawBitmap(thumbBar, posThumbSeek1 + start, 0f, null)
        canvas?.drawBitmap(thumbBar, posThumbSeek2 + start, 0f, null)
        // Shades from the left edge to the middle of the left handle, and from the middle of the
        // right handle to the view's right edge.
        canvas?.drawRect(0f, 0f, posThumbSeek1 + thumbBar!!.width / 2f + start, widthBitmap.toFloat(), paint)
        canvas?.drawRect(posThumbSeek2 + thumbBar!!.width / 2f + start, 0f, width.toFloat(), widthBitmap.toFloat(), paint)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                xPrevious = event.x
                // Each handle gets 50 px of extra slack on its outer side. If both tests pass, the
                // MOVE branch favours the left handle.
                isTouchThumbSeek1 = xPrevious - start >= posThumbSeek1 - 50 && xPrevious - start <= posThumbSeek1 + thumbBar!!.width
                isTouchThumbSeek2 = xPrevious - start >= posThumbSeek2 && xPrevious - start <= posThumbSeek2 + thumbBar!!.width + 50
            }
            MotionEvent.ACTION_MOVE -> {
                val xMove = event.x - xPrevious
                xPrevious = event.x
                if (isTouchThumbSeek1) {
                    posThumbSeek1 += xMove
                    if (posThumbSeek1 < 0) {
                        posThumbSeek1 = 0f
                    }
                    timeStart = posThumbSeek1
                    // The handles must stay at least one frame width apart; an offending move is
                    // undone and no time is reported.
                    if (posThumbSeek1 + widthBitmap > posThumbSeek2) {
                        posThumbSeek1 -= xMove
                        timeStart -= xMove
                        return true
                    }

                    listener?.updateTime(timeStart / widthBitmap * 1000, false)

                } else if (isTouchThumbSeek2) {
                    posThumbSeek2 += xMove
                    timeEnd += xMove
                    // This undoes a move that would push the right handle's right edge to or past
                    // the view's visible right edge. Unlike the next check, it does not return, so
                    // the update still fires.
                    if (posThumbSeek2 - width + thumbBar!!.width >= Math.abs(start)) {
                        posThumbSeek2 -= xMove
                        timeEnd -= xMove
                    }
                    if (posThumbSeek2 - widthBitmap < posThumbSeek1) {
                        posThumbSeek2 -= xMove
                        timeEnd -= xMove
                        return true
                    }

                    listener?.updateTime(timeEnd / widthBitmap * 1000, true)

                } else {
                    // Dragging right stops at start = 0. Dragging left stops once |start + xMove|
                    // reaches (frames - 1) * widthBitmap - width; for example, 10 frames of 100 px
                    // in a 600 px view gives a limit of 300.
                    if (xMove > 0 && start <= 0 && start + xMove > 0) {
                        start = 0f
                    } else if (Math.abs(start + xMove) >= (bitmaps!!.size() - 1) * widthBitmap - width.toFloat()) return true
                    else {
                        start += xMove
                    }
                }
                invalidate()
            }

            MotionEvent.ACTION_UP -> {
                // Frame indices are sent only when a handle was dragged, not after a plain scroll.
                if (isTouchThumbSeek1 || isTouchThumbSeek2) listener?.updateThumbTrimVideo(indexFrameStart(), indexFrameEnd())
            }
        }


        return true
    }

    var listener: SeekBarListener? = null

    interface SeekBarListener {
        fun updateThumbTrimVideo(start: Int, end: Int)
        fun updateTime(time: Float, isEnd: Boolean)
    }

    fun setThumbs(thumbs: LongSparseArray<Bitmap>) {
        this.bitmaps = thumbs
        maxLenght = thumbs.size()
        invalidate()
    }

    /**
     * Truncates toward zero: `timeStart` 350 with `widthBitmap` 100 gives frame 3.
     */
    fun indexFrameStart(): Int = (timeStart / widthBitmap).toInt()

    fun indexFrameEnd(): Int = (timeEnd / widthBitmap).toInt()

    /**
     * Sets the pixel position from a frame index (frame 2 with `widthBitmap` 100 gives 200)
     * without notifying `listener`.
     */
    fun setTimeStart(timeStart: Int) {
        this.timeStart = timeStart * widthBitmap.toFloat()
        posThumbSeek1 = this.timeStart

        invalidate()
    }

    fun setTimeEnd(timeEnd: Int) {
        this.timeEnd = timeEnd * widthBitmap.toFloat()
        posThumbSeek2 = this.timeEnd

        invalidate()
    }

}
