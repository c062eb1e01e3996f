/*
 * Lets the user choose a segment of a video with a trim seek bar, preview it on a SurfaceView in a
 * loop, and on OK cut that segment in the background and finish. playVideo prepares a MediaPlayer
 * asynchronously; each onPrepared seeks to the start handle, records duration and size, sizes the
 * surface, and starts a thumbnail thread on the first call only. That thread sends one bitmap per
 * second to a main-looper handler, which stores it in bitmapThumbs and pushes the set to both seek
 * bars. A 10 ms loop restarts playback once the position passes the end handle, and otherwise
 * scrolls the timeline strip.
 */
package com.ralnoren.mp4.videomerge.screens.trimvideo

import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.util.LongSparseArray
import android.view.SurfaceHolder
import android.view.View
import android.widget.RelativeLayout

import com.ralnoren.mp4.videomerge.Ads
import com.ralnoren.mp4.videomerge.R
import com.ralnoren.mp4.videomerge.dialogs.ProgressDialog
import com.ralnoren.mp4.videomerge.screens.BaseActivity
import com.ralnoren.mp4.videomerge.utils.Constraint
import com.ralnoren.mp4.videomerge.utils.GenerateTrimVideoTask
import com.ralnoren.mp4.videomerge.widgets.SeekBarTrim
import com.znitenda.A
import kotlinx.android.synthetic.main.activity_trim_video.*

class TrimVideoActivity : BaseActivity(), TrimVideocontract.View {
    // Set in onPrepared from the player's video size and passed to GenerateTrimVideoTask. duration
    // is in milliseconds.
    var width = 0
    var height = 0
    var duration = 0
    // The message code the thumbnail thread uses and the thumbnail handler accepts.
    private val UPDATE_THUMB_SEEKBAR = 100
    private var widthView = 0
    private var heightView = 0
    private lateinit var holder: SurfaceHolder
    lateinit var mp: MediaPlayer
    // Keyed by the second each thumbnail was taken at (message arg1), so a repeated key replaces
    // the earlier bitmap.
    private var bitmapThumbs = LongSparseArray<Bitmap>()
    lateinit var handleVideo: Handler
    private lateinit var runnableVideo: Runnable
    var thread: ThreadTask? = null
    var handleThumbVideo: Handler? = null

    lateinit var dialog: ProgressDialog

    // onPrepared runs again after every startVideo, and this flag keeps the thumbnail thread to a
    // single start.
    var isFirst = false

    override fun getVideo(): String {
        return intent.getStringExtra(Constraint.EXTRA_VIDEO)
    }

    override fun getWidthVideo(): Int {
        return intent.getIntExtra(Constraint.EXTRA_WIDTH_VIDEO, 0)
    }

    override fun getHeightVideo(): Int {
        return intent.getIntExtra(Constraint.EXTRA_HEIGHT_VIDEO, 0)
    }

    override fun getDarkMode(): Boolean {
        return intent.getBooleanExtra(Constraint.EXTRA_DARK_MODE, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trim_video)
        // setContentView must come first, because the synthetic view references used by
        // setupDarkMode and setupView look up views in this layout.
        A.f(this)
        setupDarkMode()
        setupView()
    }

    override fun onPause() {
        super.onPause()
        // Any exception from the check or pause is swallowed, so onPause does not fail because of
        // the player's state.
        try {
            if (mp.isPlaying) {
                mp.pause()
            }
        } catch (e: Exception) {

        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaving with back stops both loops and frees the player, as OK does.
        handleVideo.removeCallbacksAndMessages(null)
        handleThumbVideo?.removeCallbacksAndMessages(null)
        mp.release()
    }

    private fun initDialog() {
        this.dialog = ProgressDialog(this)
    }

    fun initAds() {
        val rlAds = findViewById<RelativeLayout>(R.id.rl_ads)
        // The ad container is hidden on error and shown once an ad loads or opens.
        Ads.b(this, rlAds, object :Ads.OnAdsListener{
            override fun onError() {
                rlAds.visibility = View.GONE
            }

            override fun onAdLoaded() {
                rlAds.visibility = View.VISIBLE
            }

            override fun onAdOpened() {
                rlAds.visibility = View.VISIBLE
            }

        })
    }

    private fun setupView() {
        initAds()
        initDialog()
        // initVideoView creates mp and handleVideo, through playVideo and loopVideo, before any
        // click listener below can use them.
        initVideoView()
        sb_trim.listener = seekBarTrimListener
        sb_trim.setTimeEnd(5)

        tv_ok.setOnClickListener {
            // Both loops are stopped before the player is released, because the 10 ms runnable
            // reads mp.currentPosition on every tick.
            handleVideo.removeCallbacksAndMessages(null)
            handleThumbVideo?.removeCallbacksAndMessages(null)

            mp.stop()
            mp.release()
            dialog.show()
            // Handle indices count whole seconds (one thumbnail per second), so multiplying by
            // 1000 gives milliseconds. For example, indices 3 and 8 trim 3000 to 8000 ms.
            GenerateTrimVideoTask(
                baseContext,
                getVideo(),
                sb_trim.indexFrameStart() * 1000,
                sb_trim.indexFrameEnd() * 1000,
                object :GenerateTrimVideoTask.Listener{
                    override fun doProgress(progress: Int) {

                    }

                    override fun done(pathOut: String) {
                        dialog.dismiss()
                        val intent = Intent()
                        // The caller gets result code 200 and an intent with no extras. pathOut is
                        // not forwarded.
                        setResult(200, intent)
                        finish()
                    }
                },
                width,height
            ).execute()
        }

        iv_play.setOnClickListener {
                mp.start()
                iv_play.visibility = View.GONE
        }

        // Tapping the video toggles playback, and the play overlay is shown only while paused.
        sfv_videoview.setOnClickListener {
            if (mp.isPlaying) {
                mp.pause()
                iv_play.visibility = View.VISIBLE
            } else {
                mp.start()
                iv_play.visibility = View.GONE
            }
        }

    }

    private fun setupDarkMode() {
        if (getDarkMode()) {
            contraint.setBackgroundColor(resources.getColor(R.color.color_black))
            tv_name_screen.setTextColor(resources.getColor(R.color.color_white))
            tv_ok.setTextColor(resources.getColor(R.color.color_white))
        } else {
            contraint.setBackgroundColor(resources.getColor(R.color.color_white))
            tv_name_screen.setTextColor(resources.getColor(R.color.color_black))
            tv_ok.setTextColor(resources.getColor(R.color.color_black))
        }
    }

    private val callbackSurfaceVideo = object : SurfaceHolder.Callback {
        override fun surfaceCreated(surfaceHolder: SurfaceHolder?) {
            // The player is created in the same onCreate pass that registers this callback, so mp
            // already exists when the surface arrives.
            mp.setDisplay(surfaceHolder)
        }

        override fun surfaceChanged(surfaceHolder: SurfaceHolder?, format: Int, width: Int, height: Int) {

        }

        override fun surfaceDestroyed(surfaceHolder: SurfaceHolder?) {
        }

    }

    private fun initVideoView() {
        holder = sfv_videoview.holder
        holder.addCallback(callbackSurfaceVideo)
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
        playVideo()

    }

    // Formats a time in milliseconds as HH:mm:ss.
    private fun formatSecondVideo(time: Long): String {
        // Example: 3725000 ms is 3725 s. Hours are 3725/3600 = 1, the remainder is 125, giving 2
        // minutes and 5 seconds, so the result is "01:02:05".
        val seconds = time.toDouble() / 1000.0
        val rest = (seconds % 3600).toInt()
        return String.format("%02d:%02d:%02d", (seconds / 3600).toInt(), rest / 60, rest % 60)
    }

    private fun playVideo() {
        // The handler is bound to the main looper, so bitmaps sent from the worker thread are
        // stored and drawn on the UI thread. Each message passes the whole map to both bars.
        handleThumbVideo = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                if (msg.what == UPDATE_THUMB_SEEKBAR) {
                    bitmapThumbs.put(msg.arg1.toLong(), msg.obj as Bitmap)
                    sb_trim.setThumbs(bitmapThumbs)
                    sb_time_video.updateThumbBitmaps(
                        bitmapThumbs,
                        sb_trim.indexFrameStart(),
                        sb_trim.indexFrameEnd()
                    )
                }
            }
        }
        mp = MediaPlayer()
        mp.setDataSource(getVideo())
        mp.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(mediaPlayer: MediaPlayer?) {
                // The start handle's seconds become a millisecond seek position. This runs after
                // every re-prepare, which is how moving the start handle takes effect.
                mediaPlayer?.seekTo(sb_trim.indexFrameStart() * 1000)
                duration = mediaPlayer!!.duration
                tv_time_end.text = formatSecondVideo(duration.toLong())
                // The seek bar's next measure reports the end handle's time over the duration.
                sb_trim.requestLayout()
                width = mediaPlayer.videoWidth
                height = mediaPlayer.videoHeight
                // post waits until the view has been laid out, so its width and height are
                // measured. For example, a 1920x1080 video gives a ratio of about 1.78.
                sfv_videoview.post { updateWidthHeightVideoView(width.toFloat() / height, sfv_videoview.width, sfv_videoview.height) }
                if (!isFirst) {

                    thread = ThreadTask(getVideo(), duration)
                    thread?.start()
                    isFirst = true
                }
                mediaPlayer.start()
            }

        })

        // prepareAsync returns at once, and playback begins only in onPrepared.
        mp.prepareAsync()
        loopVideo()
    }

    private val seekBarTrimListener = object : SeekBarTrim.SeekBarListener {
        override fun updateTime(time: Float, isEnd: Boolean) {
            if (!isEnd) {
                // time is in milliseconds. Moving the start handle re-prepares the player so that
                // onPrepared seeks to the new start. The end handle only updates its label, and
                // the loop reads the new end on its next tick.
                tv_time_start.post { tv_time_start.text = formatSecondVideo(time.toLong()) }
                startVideo()
            } else {
                tv_time_end.post { tv_time_end.text = formatSecondVideo(time.toLong()) }
            }
        }

        override fun updateThumbTrimVideo(start: Int, end: Int) {
            // Tells the timeline strip which thumbnail range lies inside the trim window.
            sb_time_video.updateThumbBitmaps(start, end)

        }
    }

    fun updateWidthHeightVideoView(ratioSource: Float, width: Int, height: Int) {
        // Landscape videos fill the view's width and portrait or square ones fill its height. For
        // example, a 1.78 ratio in a 1080x1500 view gives 1080x606, and a 0.5625 ratio gives
        // 843x1500.
        if (ratioSource > 1) {
            widthView = width
            heightView = (widthView * 1f / ratioSource).toInt()
        } else if (ratioSource <= 1) {
            heightView = height
            widthView = (heightView * ratioSource).toInt()
        }
        holder.setFixedSize(widthView, heightView)
    }

    // A playing player is stopped first (stop is not allowed while preparing). reset() then returns
    // it to the idle state, the only state where setDataSource may be called again.
    fun startVideo() {
        if (mp.isPlaying) mp.stop()
        mp.reset()
        mp.setDataSource(getVideo())
        // Once prepared, onPrepared seeks to the start handle and starts again, which closes the
        // loop.
        mp.prepareAsync()
    }

    private fun loopVideo() {
        // Created during onCreate, so it runs on the main thread's looper, the thread where the
        // views are touched.
        handleVideo = Handler()
        runnableVideo = object : Runnable {
            override fun run() {
                // The end handle is converted to milliseconds. Reaching it rewinds the strip and
                // restarts from the start handle.
                if (mp.currentPosition >= sb_trim.indexFrameEnd() * 1000) {
                    sb_time_video.start = 0f
                    startVideo()
                } else {
                    // Each second of playback shifts the strip left by one thumbnail width. For
                    // example, at 5500 ms with the start at 3000 ms and widthBitmap 100, the
                    // offset is -250 px.
                    sb_time_video.start = (mp.currentPosition - sb_trim.indexFrameStart() * 1000) * sb_trim.widthBitmap / -1000f
                }
                Log.e("DEBUG", (mp.currentPosition / 1000).toString())
                sb_time_video.invalidate()
                // The runnable reposts itself, so it keeps running until its callbacks are removed
                // in onDestroy or on OK.
                handleVideo.postDelayed(this, 10)
            }
        }
        handleVideo.postDelayed(runnableVideo, 10)
    }

    // Extracts one square thumbnail per second of video and posts it to handleThumbVideo.
    inner class ThreadTask(private val path: String, private val duration: Int) : Thread() {
        override fun run() {
            // Integer seconds with an inclusive range, so a 4500 ms video yields frames at 0 to 4
            // s, which is five thumbnails.
            val frame = duration / 1000
            val mediaMetadataRetriever = MediaMetadataRetriever()
            mediaMetadataRetriever.setDataSource(path)
            if (frame >= 0) {
                for (i in 0..frame) {
                    // A frame that cannot be decoded leaves its place empty.
                    val frameBitmap =
                        mediaMetadataRetriever.getFrameAtTime(i * 1000 * 1000L) ?: continue
                    val message = Message()
                    message.what = UPDATE_THUMB_SEEKBAR
                    val width = frameBitmap.width
                    val height = frameBitmap.height
                    // Center-crops the frame to a square. For example, a 1920x1080 frame uses x
                    // offset 960 - 540 = 420 and a 1080x1080 region.
                    val bitmap: Bitmap = if (width >= height) {
                        Bitmap.createBitmap(frameBitmap, width / 2 - height / 2, 0, height, height)
                    } else {
                        Bitmap.createBitmap(frameBitmap, 0, height / 2 - width / 2, width, width)
                    }

                    // The crop is scaled to widthBitmap on both sides, the same width loopVideo
                    // uses to convert seconds into pixels.
                    message.obj = Bitmap.createScaledBitmap(
                        bitmap, sb_trim.widthBitmap,
                        sb_trim.widthBitmap, true
                    )
                    // arg1 carries the second index that becomes the bitmapThumbs key.
                    message.arg1 = i
                    handleThumbVideo?.sendMessage(message)
                }
            }
            mediaMetadataRetriever.release()
            interrupt()
        }

    }

}
