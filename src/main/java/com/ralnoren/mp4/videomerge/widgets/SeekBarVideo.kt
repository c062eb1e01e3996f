/*
 * Draws a run of thumbnails, those keyed `indexStart` through `indexEnd`, side by side starting at
 * x = `start`. `onMeasure` overwrites `widthBitmap` with the view width. One `updateThumbBitmaps`
 * overload replaces the array and the window. The other only moves the window, clamped to the
 * current array.
 */
package com.ralnoren.mp4.videomerge.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import android.util.LongSparseArray
import android.view.View

import com.ralnoren.mp4.videomerge.R

class SeekBarVideo : View {

    /**
     * The x of the first drawn bitmap; each following one is placed right after the previous
     * bitmap's width.
     */
    var start = -0f
    private var indexStart: Int = 0
    private var indexEnd: Int = 0
    private var bitmaps: LongSparseArray<Bitmap>? = null

    var widthBitmap: Int = 0
    var isFinish: Boolean = false

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        // Reads SeekBarTrim's widthBitmap attribute, but onMeasure replaces this with the view
        // width.
        val ta = context!!.obtainStyledAttributes(attrs, R.styleable.SeekBarTrim)
        widthBitmap = ta.getDimensionPixelSize(R.styleable.SeekBarTrim_widthBitmap, 100)
        ta.recycle()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(
                width,
                View.MeasureSpec.getSize(heightMeasureSpec)
        )
        widthBitmap = width
    }

    override fun onDraw(canvas: Canvas?) {
        if (isFinish) return
        if (bitmaps == null || bitmaps!!.size() == 0) {
            return
        }

        var currentStart = start
        // The break lets `indexEnd` run past the last key without failing, which covers the
        // unclamped overload.
        for (i in indexStart..indexEnd) {
            if (i > bitmaps!!.size() - 1) break
            canvas?.drawBitmap(bitmaps!![i.toLong()], currentStart, 0f, null)
            currentStart += bitmaps!![i.toLong()].width
        }
    }

    /**
     * No clamping here; `onDraw` stops at the last key instead.
     */
    fun updateThumbBitmaps(bitmaps: LongSparseArray<Bitmap>, indexStart: Int, indexEnd: Int) {
        this.bitmaps = bitmaps
        this.indexStart = indexStart
        this.indexEnd = indexEnd

        invalidate()
    }

    fun updateThumbBitmaps(indexStart: Int, indexEnd: Int) {
        if (bitmaps == null) return
        // Requires a prior array. For example, with 5 bitmaps, (-1, 7) becomes (0, 4).
        this.indexStart = if (indexStart < 0) 0 else indexStart
        this.indexEnd = if (indexEnd >= bitmaps!!.size()) bitmaps!!.size() - 1 else indexEnd

        invalidate()
    }
}
