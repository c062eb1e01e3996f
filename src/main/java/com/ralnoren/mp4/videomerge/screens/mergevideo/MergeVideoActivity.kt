/*
 * Previews a list of clips from the launching Intent as one continuous playback, opens a trim
 * panel for the current clip, and exports the merged result at a chosen width and height. One
 * MediaPlayer is reused for every clip: startVideo resets it onto a new source, onPrepared seeks
 * to the clip's timeStart and starts it, and handleNextVideo then polls every 10 ms to move on
 * past timeEnd and to scroll the seek bar. A background ThreadTask extracts square thumbnails, one
 * per second of each clip, and sends them to a main-thread handler that fills bitmapThumbs and
 * redraws the seek bar. The flag enableOneVideo switches between running through the list and
 * pausing on a single clip, and isFinish stops thumbnail work once export starts.
 */
package com.ralnoren.mp4.videomerge.screens.mergevideo

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.support.constraint.ConstraintLayout
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.LongSparseArray
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.ralnoren.mp4.videomerge.Ads
import com.ralnoren.mp4.videomerge.R
import com.ralnoren.mp4.videomerge.data.model.MergeVideo
import com.ralnoren.mp4.videomerge.data.source.local.setting.Cache
import com.ralnoren.mp4.videomerge.dialogs.ProgressDialog
import com.ralnoren.mp4.videomerge.dialogs.RemoveDialog
import com.ralnoren.mp4.videomerge.screens.BaseActivity
import com.ralnoren.mp4.videomerge.utils.Constraint
import com.ralnoren.mp4.videomerge.utils.GenerateMergeVideoTask
import com.ralnoren.mp4.videomerge.widgets.SeekBarVideo
import com.ralnoren.mp4.videomerge.widgets.TextViewBlod
import com.ralnoren.mp4.videomerge.widgets.TextViewNormal
import com.znitenda.A

import android.content.Intent

class MergeVideoActivity : BaseActivity(), MergeVideoView {

    /**
     * Message.what code that ThreadTask sets on each thumbnail; the handler in playVideo ignores
     * any other code.
     */
    private val UPDATE_THUMB_SEEKBAR = 100
    /**
     * Source video size read in onPrepared; only the ratio width / height is used, to size the
     * surface.
     */
    private var height: Int = 0
    private var width: Int = 0
    /**
     * Surface view size read after its first layout by the Runnable posted in onCreate; both stay
     * 0 until that Runnable runs.
     */
    private var heightSurface: Int = 0
    private var widthSurface: Int = 0
    /**
     * Recreated for each prepared clip in handleNextVideo; export and onDestroy clear its queue to
     * end the polling loop.
     */
    private lateinit var handleVideo: Handler
    private lateinit var runnableVideo: Runnable
    private lateinit var mp: MediaPlayer
    /**
     * Main-thread handler for thumbnails from ThreadTask; it is null until playVideo runs, so
     * callers use ?. on it.
     */
    private var handleThumbVideo: Handler? = null
    /**
     * Created on the first seek bar tap and reused afterwards with the current list.
     */
    private var trimVideoFragment: TrimVideo_MergeFragment? = null
    private var isShowGuide: Boolean = false
    private lateinit var holder: SurfaceHolder
    /**
     * Set once export starts; ThreadTask checks it after each frame, and the thumbnail handler
     * drops messages that arrive later.
     */
    private var isFinish: Boolean = false
    private var heightView: Int = 0
    private var widthView: Int = 0
    /**
     * Export size, 480x360 from onCreate until export reads the two size fields.
     */
    private var heightExport: Int = 0
    private var widthExport: Int = 0
    /**
     * Trim bounds in ms reported through updateTimeStartEndTmp; the polling loop uses them instead
     * of the clip's own bounds while enableOneVideo is set.
     */
    private var timeStartTemp: Int = 0
    private var timeEndTemp: Int = 0
    /**
     * Milliseconds of the list already played before the current clip, summed in playVideoAt; with
     * the player position it sets the seek bar offset.
     */
    var timeRun: Int = 0
    private lateinit var videos: ArrayList<MergeVideo>
    private lateinit var cache: Cache
    /**
     * Thumbnails keyed by one running index across all clips, so the seek bar gets them in play
     * order.
     */
    private var bitmapThumbs = LongSparseArray<Bitmap>()
    private var isSound = true
    private var duration: Int = 0
    /**
     * True while one clip is shown alone; completion and the polling loop then rewind and pause it
     * instead of moving to the next clip.
     */
    private var enableOneVideo: Boolean = false
    private var indexVideo: Int = 0
    /**
     * Thumbnail edge in pixels, which is also the seek bar distance for one second of video in the
     * offset formula.
     */
    var size: Int = 0
    private lateinit var guideDialog: RemoveDialog
    private lateinit var dialog: ProgressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_merge_video)
        A.f(this)
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        // videos must be read before setupView, because initVideoView starts preparing videos[0]
        // right away.
        videos = getListVideos()
        size = getResources().getDimensionPixelSize(R.dimen._45sdp)
        widthExport = 480
        heightExport = 360
        // The surface size is known only after layout, so it is read in a posted Runnable rather
        // than here.
        val sfvVideoview = findViewById<SurfaceView>(R.id.sfv_videoview)
        sfvVideoview.post(
                object : Runnable {
                    override fun run() {
                        heightSurface = sfvVideoview.height
                        widthSurface = sfvVideoview.width
                    }
                }
        )
        setupView()

        cache = Cache(baseContext)
        // The guide dialog shows only while the stored SHOW_GUIDE flag is false; the flag is saved
        // before showing, so later launches skip it.
        isShowGuide = cache.getBoolean(Cache.SHOW_GUIDE)
        if (!isShowGuide) {
            isShowGuide = true
            cache.putBoolean(Cache.SHOW_GUIDE, isShowGuide)
            guideDialog.show()
        }
    }

    override fun onPause() {
        super.onPause()
        // After export mp has been released, and calling isPlaying on a released player throws, so
        // any exception is ignored here.
        try {
            if (mp.isPlaying()) mp.pause()
        } catch (e: Exception) {
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaving without an export stops the polling loop and frees the player.
        if (::handleVideo.isInitialized) handleVideo.removeCallbacksAndMessages(null)
        mp.release()
    }


    /**
     * Each call reads the list again from the launching Intent's extras, not from the current
     * videos field.
     */
    override fun getListVideos(): ArrayList<MergeVideo> {
        return getIntent().getParcelableArrayListExtra(Constraint.EXTRA_LIST_VIDEO_MERGE)
    }

    override fun getDarkMode(): Boolean {
        return getIntent().getBooleanExtra(Constraint.EXTRA_DARK_MODE, false)
    }


    /**
     * The ad container becomes visible only after a load or open callback and is hidden on error.
     */
    fun initAds() {
        val rlAds = findViewById<RelativeLayout>(R.id.rl_ads)
        Ads.b(
                this,
                rlAds,
                object : Ads.OnAdsListener {
                    public override fun onError() {
                        rlAds.setVisibility(View.GONE)
                    }

                    public override fun onAdLoaded() {
                        rlAds.setVisibility(View.VISIBLE)
                    }

                    public override fun onAdOpened() {
                        rlAds.setVisibility(View.VISIBLE)
                    }
                })
    }


    /**
     * Both guide dialog buttons do nothing; the dialog only shows the edit_video_merge text.
     */
    fun initDialog() {
        dialog = ProgressDialog(this)
        val onclick = object : RemoveDialog.OnClickDialog {
            override fun onClickCancel() {
            }

            override fun onClickRemove() {
            }
        }
        guideDialog = RemoveDialog(this, getString(R.string.edit_video_merge), onclick)
    }

    /**
     * Pausing shows the play icon over the video; onPlayVideo hides it again.
     */
    override fun onPauseVideo() {
        mp.pause()
        findViewById<ImageView>(R.id.iv_play).setVisibility(View.VISIBLE)
    }


    override fun onPlayVideo() {
        mp.start()
        findViewById<ImageView>(R.id.iv_play).setVisibility(View.GONE)
    }

    /**
     * Plays one clip alone; with enableOneVideo set, completion and the polling loop rewind and
     * pause it instead of advancing.
     */
    override fun playSpecialIndexVideo(index: Int) {
        enableOneVideo = true
        playVideoAt(index)
    }

    /**
     * Plays the clip at index. The merge list moves on with index + 1 and the trim panel picks one.
     */
    private fun playVideoAt(index: Int) {
        indexVideo = index
        // The played part of the old clip is added first. Leaving clip 0 at 5000 ms with timeRun 0
        // gives timeRun 5000, so the seek bar carries on from there.
        timeRun = timeRun + mp.currentPosition
        // Past the last clip the list wraps to 0 and the seek bar and timeRun reset, so the merge
        // preview loops.
        if (indexVideo > videos.size - 1) {
            indexVideo = 0
            findViewById<SeekBarVideo>(R.id.sb_video).start = 0f
            timeRun = 0
        }
        startVideo(mp, indexVideo)

    }

    /**
     * When the trim panel closes, preview restarts from the first clip with the seek bar at 0 and
     * the main toolbar back.
     */
    override fun fragmentDestroyView() {
        enableOneVideo = false
        indexVideo = 0
        findViewById<SeekBarVideo>(R.id.sb_video).start = 0f
        timeRun = 0
        startVideo(mp, indexVideo)

        updateToolbar(true)
    }

    override fun updateToolbar(isMain: Boolean) {
        if (isMain) {
            val tvNameScreen = findViewById<TextViewBlod>(R.id.tv_name_screen)
            tvNameScreen.setText(getString(R.string.merge_))
            val ivSound = findViewById<ImageView>(R.id.iv_sound)
            ivSound.setVisibility(View.VISIBLE)
        } else {
            val tvNameScreen = findViewById<TextViewBlod>(R.id.tv_name_screen)
            tvNameScreen.setText(getString(R.string.trim))
            val ivSound = findViewById<ImageView>(R.id.iv_sound)
            ivSound.setVisibility(View.GONE)
        }
    }

    override fun updateTimeStartEndTmp(start: Int, end: Int) {
        timeStartTemp = start
        timeEndTemp = end
    }


    private fun setupView() {
        // initDialog must run before onCreate calls guideDialog.show, and initVideoView starts
        // playback, so it comes last.
        setupDarkMode()
        initAds()
        initDialog()
        initVideoView()
        val tvOk = findViewById<TextViewBlod>(R.id.tv_ok)

        // OK has two roles: while the trim panel is visible it takes back the edited list,
        // rebuilds thumbnails and closes the panel; otherwise it starts the export.
        object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (trimVideoFragment != null && trimVideoFragment!!.isVisible()) {
                    videos = trimVideoFragment!!.videos
                    // Old thumbnails are dropped because the new ThreadTask numbers its thumbs
                    // from 0 again and would overwrite them.
                    bitmapThumbs.clear()
                    ThreadTask(videos).start()
                    getSupportFragmentManager().beginTransaction().remove(trimVideoFragment!!).commit()
                    getSupportFragmentManager().popBackStack()
                    updateToolbar(true)
                } else {
                    handleExportMergeVideo()
                }
            }
        }.also { tvOk.setOnClickListener(it) }

        val ivSound = findViewById<ImageView>(R.id.iv_sound)
        object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Changes only the preview volume; export reads isSound when it starts.
                isSound = !isSound
                if (isSound) {
                    if (getDarkMode()) {
                        findViewById<ImageView>(R.id.iv_sound).setImageResource(R.drawable.ic_ic_sound_on_white)
                    } else {
                        findViewById<ImageView>(R.id.iv_sound).setImageResource(R.drawable.ic_ic_sound_on_grey)
                    }
                    mp.setVolume(1f, 1f)
                } else {
                    if (getDarkMode()) {
                        findViewById<ImageView>(R.id.iv_sound).setImageResource(R.drawable.ic_ic_sound_off_white)
                    } else {
                        findViewById<ImageView>(R.id.iv_sound).setImageResource(R.drawable.ic_ic_sound_off_grey)
                    }
                    mp.setVolume(0f, 0f)
                }
            }
        }.also { ivSound.setOnClickListener(it) }

        val ivPlay = findViewById<ImageView>(R.id.iv_play)
        object : View.OnClickListener {
            override fun onClick(v: View?) {
                mp.start()
                findViewById<ImageView>(R.id.iv_play).setVisibility(View.GONE)
            }
        }.also { ivPlay.setOnClickListener(it) }

        val sfvVideoview = findViewById<SurfaceView>(R.id.sfv_videoview)
        object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Tapping the video toggles between play and pause.
                if (mp.isPlaying()) {
                    onPauseVideo()
                } else {
                    onPlayVideo()
                }
            }
        }.also { sfvVideoview.setOnClickListener(it) }

        val sbVideo = findViewById<SeekBarVideo>(R.id.sb_video)
        // Tapping the seek bar pauses, opens the trim panel on the current clip and seeds the
        // temporary trim bounds from that clip.
        val onClick = object : View.OnClickListener {
            override fun onClick(v: View?) {
                mp.pause()
                if (trimVideoFragment == null) {
                    trimVideoFragment = TrimVideo_MergeFragment.newInstance(getListVideos(), getDarkMode(), this@MergeVideoActivity)
                } else {
                    trimVideoFragment!!.setListVideos(videos)
                }
                enableOneVideo = true
                timeStartTemp = videos.get(indexVideo).timeStart.toInt()
                timeEndTemp = videos.get(indexVideo).timeEnd.toInt()
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment, trimVideoFragment!!).addToBackStack(null).commit()
                trimVideoFragment!!.indexVideo = indexVideo
                updateToolbar(false)
            }
        }
        sbVideo.setOnClickListener(onClick)
        // Both size fields share one watcher that keeps their values within 100..1280.
        findViewById<EditText>(R.id.ed_width).addTextChangedListener(textwatcher)
        findViewById<EditText>(R.id.ed_height).addTextChangedListener(textwatcher)
    }


    /**
     * The player is stopped and released only once both fields are set, so a toast for an empty
     * field leaves the screen playing and OK can be tapped again.
     */
    private fun handleExportMergeVideo() {
        // Export needs both fields non-empty; the player is stopped and released only inside this
        // branch.
        if (!findViewById<EditText>(R.id.ed_width).getText().toString().equals("") && !findViewById<EditText>(R.id.ed_height).getText().toString().equals("")) {
            mp.stop()
            mp.release()
            val sbVideo = findViewById<SeekBarVideo>(R.id.sb_video)
            isFinish = true
            sbVideo.isFinish = isFinish
            dialog.show()
            // Both values are parsed only after the emptiness check above.
            widthExport = findViewById<EditText>(R.id.ed_width).getText().toString().toInt()
            heightExport = findViewById<EditText>(R.id.ed_height).getText().toString().toInt()

            // Both loops are cleared because mp has just been released and must not be polled or
            // redrawn against.
            handleVideo.removeCallbacksAndMessages(null)
            handleThumbVideo?.removeCallbacksAndMessages(null)
            val listener = object : GenerateMergeVideoTask.Listener {
                override fun done(pathOut: String) {
                    dialog.dismiss()
                    val intent = Intent()
                    // Result code 200 with an empty Intent; the output path given to done is not
                    // put into it.
                    setResult(200, intent)
                    finish()
                }

                override fun doProgress(progress: Int) {
                    // Progress above 100 is shown as 100%.
                    if (progress > 100) {
                        dialog.setContent("100" + "%")
                    } else {
                        dialog.setContent(progress.toString() + "%")
                    }
                }
            }

            // The export task receives the whole clip list with the chosen size and sound flag.
            GenerateMergeVideoTask(baseContext, widthExport, heightExport, isSound, listener).execute(videos)
        } else {
            Toast.makeText(baseContext, getString(R.string.mess_input_width_height), Toast.LENGTH_SHORT).show()
        }
    }


    private fun setupDarkMode() {
        // Both branches style the same views; only the colours and the sound icon differ.
        if (getDarkMode()) {
            val contraint = findViewById<ConstraintLayout>(R.id.contraint)
            contraint.setBackgroundColor(getResources().getColor(R.color.color_black))

            val tvNameScreen = findViewById<TextViewBlod>(R.id.tv_name_screen)
            tvNameScreen.setTextColor(getResources().getColor(R.color.color_white))

            val tvOk = findViewById<TextViewBlod>(R.id.tv_ok)
            tvOk.setTextColor(getResources().getColor(R.color.color_white))

            val tvSize = findViewById<TextViewBlod>(R.id.tv_size)
            tvSize.setTextColor(getResources().getColor(R.color.color_white))

            val tvWidth = findViewById<TextViewNormal>(R.id.tv_width)
            tvWidth.setTextColor(getResources().getColor(R.color.color_white))

            val tvHeight = findViewById<TextViewNormal>(R.id.tv_height)
            tvHeight.setTextColor(getResources().getColor(R.color.color_white))

            val edWidth = findViewById<EditText>(R.id.ed_width)
            edWidth.setTextColor(getResources().getColor(R.color.color_white))

            val edHeight = findViewById<EditText>(R.id.ed_height)
            edHeight.setTextColor(getResources().getColor(R.color.color_white))

            val tvAnd = findViewById<TextViewNormal>(R.id.tv_and)
            tvAnd.setTextColor(getResources().getColor(R.color.color_white))

            val ivSound = findViewById<ImageView>(R.id.iv_sound)
            ivSound.setImageResource(R.drawable.ic_ic_sound_on_white)

        } else {
            val contraint = findViewById<ConstraintLayout>(R.id.contraint)
            contraint.setBackgroundColor(getResources().getColor(R.color.color_white))

            val tvNameScreen = findViewById<TextViewBlod>(R.id.tv_name_screen)
            tvNameScreen.setTextColor(getResources().getColor(R.color.color_grey))

            val tvOk = findViewById<TextViewBlod>(R.id.tv_ok)
            tvOk.setTextColor(getResources().getColor(R.color.color_grey))

            val tvSize = findViewById<TextViewBlod>(R.id.tv_size)
            tvSize.setTextColor(getResources().getColor(R.color.color_grey))

            val tvWidth = findViewById<TextViewNormal>(R.id.tv_width)
            tvWidth.setTextColor(getResources().getColor(R.color.color_grey))

            val tvHeight = findViewById<TextViewNormal>(R.id.tv_height)
            tvHeight.setTextColor(getResources().getColor(R.color.color_grey))

            val edWidth = findViewById<EditText>(R.id.ed_width)
            edWidth.setTextColor(getResources().getColor(R.color.color_grey))

            val edHeight = findViewById<EditText>(R.id.ed_height)
            edHeight.setTextColor(getResources().getColor(R.color.color_grey))

            val tvAnd = findViewById<TextViewNormal>(R.id.tv_and)
            tvAnd.setTextColor(getResources().getColor(R.color.color_grey))

            val ivSound = findViewById<ImageView>(R.id.iv_sound)
            ivSound.setImageResource(R.drawable.ic_ic_sound_on_grey)
        }
    }


    private fun initVideoView() {
        val sfvVideoview = findViewById<SurfaceView>(R.id.sfv_videoview)
        holder = sfvVideoview.getHolder()
        holder.addCallback(callbackSurfaceVideo)
        // Newer platform levels ignore this setting and pick the surface type on their own.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
        playVideo()
    }

    private val callbackSurfaceVideo = object : SurfaceHolder.Callback {
        public override fun surfaceCreated(holder: SurfaceHolder?) {
            // mp already exists here, since playVideo creates it while initVideoView runs in
            // onCreate.
            mp.setDisplay(holder)
        }

        public override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
        }

        public override fun surfaceDestroyed(holder: SurfaceHolder?) {
        }
    }


    private fun playVideo() {
        // Thumbnails arrive here on the main thread; after export starts they are dropped.
        handleThumbVideo = object : Handler(Looper.getMainLooper()) {
            public override fun handleMessage(msg: Message) {
                if (isFinish) {
                    return
                }
                if (msg.what == UPDATE_THUMB_SEEKBAR) {
                    val indexThumbLong = msg.arg1.toLong()
                    bitmapThumbs.put(indexThumbLong, msg.obj as Bitmap)
                    // The whole array is passed each time with range 0..size-1, so the seek bar
                    // redraws every thumb received so far.
                    findViewById<SeekBarVideo>(R.id.sb_video).updateThumbBitmaps(bitmapThumbs, 0, bitmapThumbs.size() - 1)
                }
            }
        }

        mp = MediaPlayer()
        // The first player is set to clip indexVideo, which is 0 at this point.
        mp.setDataSource(videos.get(indexVideo).path)

        object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(mp: MediaPlayer?) {
                // Playback starts at the clip's trim start, given in ms as seekTo expects.
                mp?.seekTo(videos.get(indexVideo).timeStart.toInt())
                duration = mp!!.duration
                width = mp.videoWidth
                height = mp.videoHeight
                val sfvVideoview = findViewById<SurfaceView>(R.id.sfv_videoview)
                // Surface sizing is posted to the view's queue instead of being done inside the
                // player callback.
                object : Runnable {
                    public override fun run() {
                        updateWidthHeightVideoView(width * 1f / height)
                    }
                }.also { sfvVideoview.post(it) }
                mp.start()
                // Each prepared clip restarts the polling loop.
                handleNextVideo()
            }
        }.also { mp.setOnPreparedListener(it) }
        mp.prepareAsync()
        object : MediaPlayer.OnCompletionListener {
            // Completion at the end of the file covers clips whose timeEnd the polling loop did
            // not catch first.
            public override fun onCompletion(mp: MediaPlayer) {
                if (enableOneVideo) {
                    mp.seekTo(videos.get(indexVideo).timeStart.toInt())
                    onPauseVideo()
                } else {
                    playVideoAt(indexVideo + 1)
                }
            }

        }.also { mp.setOnCompletionListener(it) }
        // Thumbnail extraction starts on its own thread while the first clip is still preparing.
        ThreadTask(videos).start()
    }

    /**
     * stop and reset put the player back to idle so a new source can be set; onPrepared then seeks
     * and starts, so callers only pick the index.
     */
    private fun startVideo(mp: MediaPlayer, index: Int) {
        mp.stop()
        mp.reset()
        mp.setDataSource(videos.get(index).path)
        mp.prepareAsync()
    }


    fun handleNextVideo() {
        // The previous clip's loop stops, so one loop runs at a time.
        if (::runnableVideo.isInitialized) handleVideo.removeCallbacks(runnableVideo)
        handleVideo = Handler()

        object : Runnable {
            override fun run() {
                Log.e("DEBUG", "bug")
                try {
                    val timeStartVideo: Int
                    val timeEndVideo: Int
                    // A clip playing alone uses the bounds reported by the trim panel, so edits
                    // apply before they are saved to the list.
                    if (enableOneVideo) {
                        timeStartVideo = timeStartTemp
                        timeEndVideo = timeEndTemp
                    } else {
                        timeStartVideo = videos.get(indexVideo).timeStart.toInt()
                        timeEndVideo = videos.get(indexVideo).timeEnd.toInt()
                    }

                    // Past timeEnd, a single clip rewinds and pauses, and the list moves on. With
                    // timeEnd 8000, a position of 8010 switches on this tick.
                    if (mp.currentPosition > timeEndVideo) {
                        if (enableOneVideo) {
                            mp.seekTo(timeStartVideo)
                            onPauseVideo()
                        } else {
                            playVideoAt(indexVideo + 1)
                        }
                    }

                    if (!enableOneVideo) {
                        // The offset is negative, so the bar scrolls left by size pixels per
                        // second: timeRun 5000, position 2000 and size 90 give -630.
                        findViewById<SeekBarVideo>(R.id.sb_video).start = (timeRun + mp.currentPosition) * size / -1000f
                        findViewById<SeekBarVideo>(R.id.sb_video).invalidate()
                    }
                    // The reposting sits inside try, so an exception ends the loop until the next
                    // clip is prepared.
                    handleVideo.postDelayed(this, 10)
                } catch (e: Exception) {

                }
            }
        }.also { runnableVideo = it }

        handleVideo.postDelayed(runnableVideo, 10)
    }

    /**
     * Landscape clips fill the surface width and portrait clips fill its height. A 1280x720 clip
     * (ratio 1.778) on a 1080 px wide surface gets 1080x607. A square clip fills the height.
     */
    fun updateWidthHeightVideoView(ratioSource: Float) {
        if (ratioSource > 1) {
            widthView = widthSurface
            heightView = (widthView * 1f / ratioSource).toInt()
        } else if (ratioSource <= 1) {
            heightView = heightSurface
            widthView = (heightView * ratioSource).toInt()
        }
        // The surface buffer takes the fitted size computed above.
        holder.setFixedSize(widthView, heightView)
    }


    /**
     * Keeps its own reference to the list, so a later change of the activity's videos field does
     * not change the run in progress.
     */
    inner class ThreadTask(private val videos: ArrayList<MergeVideo>) : Thread() {

        public override fun run() {
            val mediaMetadataRetriever = MediaMetadataRetriever()
            // index runs across all clips and becomes the bitmapThumbs key, so thumbs stay in play
            // order.
            var index = 0
            for (video in videos) {
                mediaMetadataRetriever.setDataSource(video.path)
                // Trim bounds are cut to whole seconds, one thumb per second: timeStart 2500 and
                // timeEnd 6900 give seconds 2 to 5, four thumbs.
                var start = video.timeStart / 1000
                var end = video.timeEnd / 1000
                while (start < end) {
                    // getFrameAtTime takes microseconds, so seconds are multiplied by 1000 twice.
                    // A frame that cannot be decoded ends this clip's thumbs.
                    var bitmap = mediaMetadataRetriever.getFrameAtTime(start * 1000 * 1000) ?: break

                    val message = Message()
                    message.what = UPDATE_THUMB_SEEKBAR
                    val width = bitmap.width
                    val height = bitmap.height
                    // crop the frame to a centered square before scaling it to the thumb size
                    if (width >= height) {
                        bitmap =
                                Bitmap.createBitmap(bitmap, width / 2 - height / 2, 0, height, height);
                    } else {
                        bitmap =
                                Bitmap.createBitmap(bitmap, 0, height / 2 - width / 2, width, width);
                    }
                    // Each crop is scaled to size x size, the seek bar width of one second.
                    bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
                    message.obj = bitmap
                    message.arg1 = index
                    handleThumbVideo?.sendMessage(message)
                    index++
                    if (isFinish) {
                        break
                    }
                    start++
                }
            }
            mediaMetadataRetriever.release()
            interrupt()
        }
    }


    /**
     * Clamps the focused field: a value above 1280 becomes 1280 and one below 100 becomes 100,
     * each with a warning toast.
     */
    private val textwatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            // Empty text is allowed while typing; export then rejects it with a toast.
            if (s == null) return
            if (s.toString().equals("")) return
            if (Integer.parseInt(s.toString()) > 1280) {
                Toast.makeText(
                        this@MergeVideoActivity,
                        this@MergeVideoActivity.getString(R.string.warn_input),
                        Toast.LENGTH_SHORT
                ).show()
                // setText runs this watcher again, but the new value is within range, so that
                // second pass changes nothing.
                if (findViewById<EditText>(R.id.ed_width).isFocused()) {
                    findViewById<EditText>(R.id.ed_width).setText("1280", TextView.BufferType.EDITABLE)
                }
                if (findViewById<EditText>(R.id.ed_height).isFocused()) {
                    findViewById<EditText>(R.id.ed_height).setText("1280", TextView.BufferType.EDITABLE)
                }
            } else if (Integer.parseInt(s.toString()) < 100) {
                Toast.makeText(
                        this@MergeVideoActivity,
                        this@MergeVideoActivity.getString(R.string.warn_input),
                        Toast.LENGTH_SHORT
                ).show()
                if (findViewById<EditText>(R.id.ed_width).isFocused()) {
                    findViewById<EditText>(R.id.ed_width).setText("100", TextView.BufferType.EDITABLE)
                }
                if (findViewById<EditText>(R.id.ed_height).isFocused()) {
                    findViewById<EditText>(R.id.ed_height).setText("100", TextView.BufferType.EDITABLE)
                }
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }
    }
}
