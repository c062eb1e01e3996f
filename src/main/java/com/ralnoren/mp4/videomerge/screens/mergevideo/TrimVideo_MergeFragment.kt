/*
 * Lets the user pick one clip from a row of merge videos and set its start and end with a trim
 * seek bar. onViewCreated fills the seek bar and labels from the chosen clip's saved times. It
 * then starts a ThreadTask, which sends one square frame per second to a main-looper Handler that
 * stores them in bitmapThumbs and refreshes the seek bar. A LoadThumbTask meanwhile builds one
 * list thumb per clip for the adapter. Seek-bar moves write timeStart/timeEnd into the stored
 * copies and pass them to mergeView, which newInstance must set before the view is created.
 */
package com.ralnoren.mp4.videomerge.screens.mergevideo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.media.MediaMetadataRetriever
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.util.LongSparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.ralnoren.mp4.videomerge.R
import com.ralnoren.mp4.videomerge.data.model.MergeVideo
import com.ralnoren.mp4.videomerge.utils.SpaceItemDecoration
import com.ralnoren.mp4.videomerge.widgets.SeekBarTrim
import kotlinx.android.synthetic.main.fragment_trim_video__merge.*

class TrimVideo_MergeFragment : Fragment() {
    private var isDark = false
    // Stop flag for ThreadTask, raised in onDestroyView and read after each frame it sends.
    private var isFinish = false
    // Holds the copyObject() results made by newInstance or setListVideos, not the caller's items,
    // so trim edits land on these.
    var videos = ArrayList<MergeVideo>()
    // Seek-bar frames keyed by second index; only the main-looper handler writes or clears it.
    private lateinit var bitmapThumbs: LongSparseArray<Bitmap>
    // Position in videos of the clip now shown on the seek bar and trimmed.
    var indexVideo = 0
    private lateinit var adapterMergeVideo: AdapterVideos
    private var handleThumbVideo: Handler? = null
    // Pixel side of each seek-bar frame, taken from sb_trim.widthBitmap.
    private var size = 0
    private lateinit var mergeView: MergeVideoView
    // The running frame extractor; each clip click replaces it with a new one.
    private lateinit var thread: ThreadTask

    companion object {
        /**
         * Message.what codes telling the handler to add one frame or to empty the frame set.
         */
        private var UPDATE_THUMB_SEEKBAR = 100
        private var CLEAR_THUMB_SEEKBAR = 200
        fun newInstance(
            videos: ArrayList<MergeVideo>,
            isDarkMode: Boolean,
            view: MergeVideoView
        ): TrimVideo_MergeFragment {
            val fragment = TrimVideo_MergeFragment()
            fragment.mergeView = view
            for (item in videos) {
                fragment.videos.add(item.copyObject())
            }
            fragment.isDark = isDarkMode
            return fragment
        }
    }

    init {
        bitmapThumbs = LongSparseArray()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_trim_video__merge, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (isDark) {
            contraint.setBackgroundColor(context!!.resources.getColor(R.color.color_black))
        } else {
            contraint.setBackgroundColor(context!!.resources.getColor(R.color.color_white))
        }
        sb_trim.listener = seekBarTrimListener
        // Times are kept in milliseconds while the seek bar takes whole seconds, so 65400 ms
        // becomes 65.
        sb_trim.setTimeEnd((videos[indexVideo].timeEnd / 1000).toInt())
        sb_trim.setTimeStart((videos[indexVideo].timeStart / 1000).toInt())
        // Formats milliseconds as hh:mm:ss: 3725000 ms is 3725 s, giving 1 hour, 3725 % 3600 = 125
        // so 2 minutes, 125 % 60 = 5 seconds, "01:02:05".
        tv_time_start.text = String.format(
            "%02d:%02d:%02d",
            (videos[indexVideo].timeStart.toDouble() / 1000.0 / 3600.0).toInt(),
            (videos[indexVideo].timeStart.toDouble() / 1000.0 % 3600.0).toInt() / 60,
            (videos[indexVideo].timeStart.toDouble() / 1000.0 % 3600.0).toInt() % 60
        )
        tv_time_end.text = String.format(
            "%02d:%02d:%02d",
            (videos[indexVideo].timeEnd.toDouble() / 1000.0 / 3600.0).toInt(),
            (videos[indexVideo].timeEnd.toDouble() / 1000.0 % 3600.0).toInt() / 60,
            (videos[indexVideo].timeEnd.toDouble() / 1000.0 % 3600.0).toInt() % 60
        )
        // The handler must exist before the thread starts, since the thread's first act is sending
        // a clear message through handleThumbVideo?, which would drop it if null.
        loadThumbSeekbarTrim()
        // ThreadTask reads this as the side length of each seek-bar thumb, so it is set before
        // the thread starts.
        size = sb_trim.widthBitmap
        // The fragment is reused, so the stop signal of its last onDestroyView is cleared.
        isFinish = false
        thread = ThreadTask(videos[indexVideo].path, videos[indexVideo].duration.toInt())
        thread.start()
        setupRecyclerView()
        val loadThumb = LoadThumbTask(object : LoadThumbListener {
            override fun updateThumb(index: Int, thumb: Bitmap) {
                adapterMergeVideo.updateThumb(index, thumb)
            }
        })
        // Runs on the thread pool so it does not wait behind AsyncTasks on the default serial
        // executor.
        loadThumb.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private fun setupRecyclerView() {
        val layoutManager = LinearLayoutManager(context!!, LinearLayoutManager.HORIZONTAL, false)
        rc_list_videos.layoutManager = layoutManager
        rc_list_videos.addItemDecoration(
            SpaceItemDecoration(
                0, 0,
                resources.getDimensionPixelSize(R.dimen._4sdp), resources.getDimensionPixelSize(R.dimen._4sdp)
            )
        )

        val click: AdapterVideos.OnClickItemVideo = object : AdapterVideos.OnClickItemVideo {
            override fun onClickItem(pos: Int) {
                // Tapping the clip already shown starts no second extractor.
                if (indexVideo == pos) return
                adapterMergeVideo.changeStatus(indexVideo, pos)
                indexVideo = pos
                // The old extractor sees this flag before sending its next frame and stops,
                // leaving the seek bar to the new thread.
                thread.isClickNext = true
                thread = ThreadTask(videos[indexVideo].path, videos[indexVideo].duration.toInt())
                thread.start()
                mergeView.playSpecialIndexVideo(indexVideo)
                // Start is reset before the new clip's saved end and start are applied.
                sb_trim.start = 0f
                sb_trim.setTimeEnd((videos[indexVideo].timeEnd / 1000).toInt())
                sb_trim.setTimeStart((videos[indexVideo].timeStart / 1000).toInt())
            }

        }

        adapterMergeVideo = AdapterVideos(context!!, videos, click)

        rc_list_videos.adapter = adapterMergeVideo

    }

    private val seekBarTrimListener = object : SeekBarTrim.SeekBarListener {
        override fun updateThumbTrimVideo(start: Int, end: Int) {

        }

        // time is in milliseconds (it is divided by 1000 for display and stored as timeStart or
        // timeEnd); isEnd picks which bound moved.
        override fun updateTime(time: Float, isEnd: Boolean) {
            if (!isEnd) {
                tv_time_start.post {
                    tv_time_start.text = String.format(
                        "%02d:%02d:%02d",
                        (time.toLong().toDouble() / 1000.0 / 3600.0).toInt(),
                        (time.toLong().toDouble() / 1000.0 % 3600.0).toInt() / 60,
                        (time.toLong().toDouble() / 1000.0 % 3600.0).toInt() % 60
                    )
                }
                videos[indexVideo].timeStart = time.toLong()
            } else {

                tv_time_end.post {
                    tv_time_end.text = String.format(
                        "%02d:%02d:%02d",
                        (time.toLong().toDouble() / 1000.0 / 3600.0).toInt(),
                        (time.toLong().toDouble() / 1000.0 % 3600.0).toInt() / 60,
                        (time.toLong().toDouble() / 1000.0 % 3600.0).toInt() % 60
                    )
                }

                videos[indexVideo].timeEnd = time.toLong()
            }
            // Whichever bound changed, both current bounds go to mergeView as Int.
            mergeView.updateTimeStartEndTmp(
                videos[indexVideo].timeStart.toInt(),
                videos[indexVideo].timeEnd.toInt()
            )
        }
    }

    interface LoadThumbListener {
        fun updateThumb(index: Int, thumb: Bitmap)
    }

    // Receives frame thumbnails from ThreadTask and pushes them to the trim seek bar
    private fun loadThumbSeekbarTrim() {
        handleThumbVideo = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                // The synthetic view is null once the view is gone, so late frames are dropped.
                if (sb_trim == null) return
                if (msg.what == UPDATE_THUMB_SEEKBAR) {
                    // arg1 is the frame's second; put replaces any bitmap already stored for that
                    // second.
                    bitmapThumbs.put(msg.arg1.toLong(), msg.obj as Bitmap)
                    sb_trim.setThumbs(bitmapThumbs)
                } else if (msg.what == CLEAR_THUMB_SEEKBAR) {
                    bitmapThumbs.clear()
                    sb_trim.setThumbs(bitmapThumbs)
                }
            }

        }
    }

    // Replaces the list with copies but leaves indexVideo, the adapter and any running thread as
    // they are.
    fun setListVideos(videos: ArrayList<MergeVideo>) {
        this.videos = ArrayList()
        for (item in videos) {
            this.videos.add(item.copyObject())
        }
    }

    inner class LoadThumbTask(private val listener: LoadThumbListener) :
        AsyncTask<Void, Pair<Int, Bitmap>, Void?>() {

        override fun doInBackground(vararg p0: Void?): Void? {
            // This local size (40sdp list thumb) shadows the fragment's seek-bar size.
            val size = resources.getDimensionPixelSize(R.dimen._40sdp)
            for (i in videos.indices) {
                val mediaMetadataRetriever = MediaMetadataRetriever()
                mediaMetadataRetriever.setDataSource(videos[i].path)
                // Frame at 0 µs, the clip's opening frame.
                val bitmapThumbVideo: Bitmap? = mediaMetadataRetriever.getFrameAtTime(0)
                mediaMetadataRetriever.release()
                // A clip whose first frame cannot be decoded keeps no thumb.
                if (bitmapThumbVideo == null) continue
                val result = Bitmap.createBitmap(
                    size,
                    size,
                    Bitmap.Config.ARGB_8888
                )
                val scale: Float
                var dx = 0f
                var dy = 0f
                // The shorter side is scaled to fill size and the longer side is centred with a
                // negative offset: a 1920x1080 frame at size 120 gives scale 0.111, width 213.3,
                // dx = (120 - 213.3) / 2 ≈ -46.7.
                if (bitmapThumbVideo.width > bitmapThumbVideo.height) {
                    //dai hon
                    scale = size.toFloat() / bitmapThumbVideo.height
                    dx = (size - bitmapThumbVideo.width * scale) / 2
                } else {
                    //cao hon
                    scale = size.toFloat() / bitmapThumbVideo.width
                    dy = (size - bitmapThumbVideo.height * scale) / 2
                }
                val canvas = Canvas(result)
                val transformationMatrix = Matrix()
                // postTranslate then preScale yields translate·scale, so the frame is scaled first
                // and dx/dy shift it in output pixels.
                transformationMatrix.postTranslate(dx, dy)
                transformationMatrix.preScale(scale, scale)

                val paint = Paint()
                paint.isFilterBitmap = true

                canvas.drawBitmap(bitmapThumbVideo, transformationMatrix, paint)

                // Also writes the thumb onto the clip object from this background thread.
                videos[i].thumb = result
                publishProgress(Pair(i, result))
            }

            return null
        }

        override fun onProgressUpdate(vararg values: Pair<Int, Bitmap>?) {
            // Each publishProgress call above passes one pair, so only the first value is read.
            listener.updateThumb(values[0]!!.first, values[0]!!.second)
        }
    }

    // Extracts one center-cropped square frame per second of the video for the seek bar
    inner class ThreadTask(private val path: String, private val duration: Int) : Thread() {
        var isClickNext = false
        override fun run() {
            val msgClear = Message()
            msgClear.what = CLEAR_THUMB_SEEKBAR
            handleThumbVideo?.sendMessage(msgClear)
            // Whole seconds, truncated; with the inclusive loop below, 5500 ms gives maxSize 5 and
            // frames at 0 through 5 s, six in all.
            val maxSize = (duration / 1000)
            val mediaMetadataClipVideo = MediaMetadataRetriever()
            mediaMetadataClipVideo.setDataSource(path)
            for (i in 0..maxSize) {
                // getFrameAtTime takes microseconds, so this is one second per step.
                val timeFrame: Long = 1000 * 1000
                // A second with no decodable frame is skipped and leaves no entry under its key.
                val thumbFrame = mediaMetadataClipVideo.getFrameAtTime(i * timeFrame) ?: continue
                val msg = Message()
                msg.what = UPDATE_THUMB_SEEKBAR

                val width = thumbFrame.width
                val height = thumbFrame.height
                // Crops the centred square of the shorter side: 1920x1080 gives x = 960 - 540 =
                // 420 and a 1080x1080 square.
                val thumb: Bitmap = if (width >= height) {
                    val x: Int = width / 2 - height / 2
                    val y = 0
                    Bitmap.createBitmap(thumbFrame, x, y, height, height)
                } else {
                    val x = 0
                    val y: Int = height / 2 - width / 2
                    Bitmap.createBitmap(thumbFrame, x, y, width, width)
                }
                // Scaled to the fragment's size field, read from this thread, which is why it is
                // set before start.
                msg.obj = Bitmap.createScaledBitmap(
                    thumb,
                    size,
                    size,
                    true
                )
                msg.arg1 = i
                // Once another clip is picked, its extractor alone fills the seek bar.
                if (isClickNext) break
                handleThumbVideo?.sendMessage(msg)
                // isFinish is read only after a frame has been sent, so the loop ends at the next
                // frame boundary.
                if (isFinish) break
                if (i == maxSize) break
            }
            mediaMetadataClipVideo.release()
            interrupt()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        isFinish = true
        // The run loop itself stops through isFinish, which it reads after each sent frame.
        thread.interrupt()
        mergeView.fragmentDestroyView()
        // Drops queued frame and clear messages so none are applied after the view is destroyed.
        handleThumbVideo?.removeCallbacksAndMessages(null)
    }
}
