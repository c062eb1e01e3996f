package com.ralnoren.mp4.videomerge

import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.os.Looper
import android.util.LongSparseArray
import android.os.Parcel
import android.widget.ImageView
import android.media.MediaFormat
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.ralnoren.mp4.videomerge.TestApp.galleryTab
import com.ralnoren.mp4.videomerge.TestApp.list
import com.ralnoren.mp4.videomerge.TestApp.row
import com.ralnoren.mp4.videomerge.TestApp.texts
import com.ralnoren.mp4.videomerge.data.model.MergeVideo
import com.ralnoren.mp4.videomerge.data.source.local.setting.Cache
import com.ralnoren.mp4.videomerge.screens.main.MainActivity
import com.ralnoren.mp4.videomerge.screens.mergevideo.AdapterVideos
import com.ralnoren.mp4.videomerge.screens.mergevideo.MergeVideoActivity
import com.ralnoren.mp4.videomerge.utils.Constraint
import com.ralnoren.mp4.videomerge.utils.GenerateMergeVideoTask
import com.ralnoren.mp4.videomerge.widgets.SeekBarTrim
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import stubs.device.Container
import stubs.device.Device
import stubs.device.Frames
import stubs.device.Sample
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MergeTest {

    @Before
    fun setUp() = Device.install()

    private fun tapClip(main: MainActivity, position: Int) = main.list(R.id.rc_list_videos).row(position).performClick()

    @Test
    fun joinTabCollectsUpToFiveClipsAndOpensTheMergeScreen() {
        val paths = listOf(Device.addToGallery(TestApp.context, "long.mp4", 320, 240, 20, TestApp.RED)) +
                (1..5).map { Device.addToGallery(TestApp.context, "clip$it.mp4", 320, 240, 2, TestApp.GREEN) }
        val main = TestApp.start().get()
        main.galleryTab(R.id.iv_join_video)
        val strip = main.list(R.id.rc_video_select)

        main.findViewById<View>(R.id.tv_ok).performClick()
        assertEquals(main.getString(R.string.mess_limit_video_merge), ShadowToast.getTextOfLatestToast())
        tapClip(main, 5)
        assertEquals(View.GONE, strip.visibility)
        tapClip(main, 0)
        assertEquals(View.VISIBLE, strip.visibility)
        for (i in 1..3) tapClip(main, i)
        tapClip(main, 4)
        assertEquals(main.getString(R.string.mess_limit_video), ShadowToast.getTextOfLatestToast())
        assertEquals(5, strip.adapter!!.itemCount)

        strip.row(1).findViewById<View>(R.id.iv_thumb).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_cancel).performClick()
        assertEquals(5, strip.adapter!!.itemCount)
        strip.row(1).findViewById<View>(R.id.iv_thumb).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_remove).performClick()
        assertEquals(4, strip.adapter!!.itemCount)

        main.findViewById<View>(R.id.tv_ok).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(MergeVideoActivity::class.java.name, intent.component!!.className)
        val clips = intent.getParcelableArrayListExtra<MergeVideo>(Constraint.EXTRA_LIST_VIDEO_MERGE)!!
        assertEquals(listOf(paths[0], paths[4], paths[3], paths[2]), clips.map { it.path })
        assertEquals(listOf(15000L, 2000L, 2000L, 2000L), clips.map { it.timeEnd })
    }

    /** From the join tab, the merge screen for the gallery's clips at the given rows. */
    private fun mergeScreen(vararg rows: Int): Pair<ActivityController<MainActivity>, Intent> {
        val controller = TestApp.start()
        controller.get().galleryTab(R.id.iv_join_video)
        rows.forEach { tapClip(controller.get(), it) }
        controller.get().findViewById<View>(R.id.tv_ok).performClick()
        return Pair(controller, shadowOf(controller.get()).nextStartedActivity)
    }

    private fun export(merge: MergeVideoActivity, width: String, height: String): String {
        merge.findViewById<EditText>(R.id.ed_width).apply { requestFocus(); setText(width) }
        merge.findViewById<EditText>(R.id.ed_height).apply { requestFocus(); setText(height) }
        merge.findViewById<View>(R.id.tv_ok).performClick()
        Device.idleUntil { merge.isFinishing }
        assertEquals(200, shadowOf(merge).resultCode)
        return File(Constraint.PATH_VIDEO).listFiles()!!.single { it.name.startsWith("MERGE") && it.length() > 0 }.path
    }

    @Test
    fun mergeScreenExportsTheClipsWithTheirSound() {
        val widePath = Device.addToGallery(TestApp.context, "wide.mp4", 320, 240, 4, TestApp.RED)
        val tallPath = Device.addToGallery(TestApp.context, "tall.mp4", 240, 320, 3, TestApp.BLUE)
        val (mainController, started) = mergeScreen(1, 0)
        mainController.pause().stop()
        val merge = Robolectric.buildActivity(MergeVideoActivity::class.java, started).setup().get()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_remove).performClick()
        // The strip holds a thumbnail a second of both ranges, and the clips play in turn.
        Device.idleUntil { ReflectionHelpers.getField<LongSparseArray<Bitmap>>(merge, "bitmapThumbs").size() == 7 }
        val player = shadowOf(ReflectionHelpers.getField<MediaPlayer>(merge, "mp"))
        assertEquals(DataSource.toDataSource(widePath), player.dataSource)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500))
        assertEquals(DataSource.toDataSource(tallPath), player.dataSource)
        val output = export(merge, "320", "240")
        assertEquals("100%", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_content).text.toString())

        val container = Container.read(output)
        val video = container.formats[container.videoTrack()]
        assertEquals(320, video.getInteger(MediaFormat.KEY_WIDTH))
        assertEquals(240, video.getInteger(MediaFormat.KEY_HEIGHT))
        val frames = container.samplesOf(container.videoTrack())
        assertEquals((0 until 70).map { it * 100000L }, frames.map { it.timeUs })
        val wide = Container.inflate(frames[0].data)
        TestApp.assertColour(TestApp.RED, Frames.pixel(wide, 320, 240, 5, 120))
        // The tall clip fills 180 x 240 in the middle, with black at the sides.
        val tall = Container.inflate(frames[40].data)
        TestApp.assertColour(TestApp.BLUE, Frames.pixel(tall, 320, 240, 160, 120))
        TestApp.assertColour(0, Frames.pixel(tall, 320, 240, 60, 120))
        val audio = container.samplesOf(1 - container.videoTrack())
        assertEquals((0 until 140).map { it * 50000L }, audio.map { it.timeUs })

        shadowOf(mainController.get()).receiveResult(started, 200, shadowOf(merge).resultIntent)
        mainController.restart().resume()
        val collections = mainController.get().list(R.id.rc_collections)
        Device.idleUntil { collections.visibility == View.VISIBLE && collections.adapter!!.itemCount == 1 }
        assertEquals(listOf(File(output).name, "00:00:07"), texts(collections.row(0)).take(2))
    }

    /** The merge screen for clips written to the app's folder, past the guide's first visit. */
    private fun mergeScreen(clips: List<MergeVideo>): MergeVideoActivity {
        Cache(TestApp.context).putBoolean(Cache.SHOW_GUIDE, true)
        val intent = Intent(TestApp.context, MergeVideoActivity::class.java)
                .putParcelableArrayListExtra(Constraint.EXTRA_LIST_VIDEO_MERGE, ArrayList(clips))
        return Robolectric.buildActivity(MergeVideoActivity::class.java, intent).setup().get()
    }

    private fun clip(name: String, width: Int, height: Int, seconds: Int, rgb: Int): MergeVideo {
        val file = File(Constraint.PATH_VIDEO, name).apply { parentFile!!.mkdirs() }
        Device.writeClip(file, width, height, seconds, rgb)
        return MergeVideo(file.path, seconds * 1000L, seconds * 1000L, 0L, width, height)
    }

    @Test
    fun playbackStartsAgainAtTheFirstClipAfterAFullLengthLastClip() {
        val first = clip("a.mp4", 320, 240, 2, TestApp.RED)
        val merge = mergeScreen(listOf(first, clip("b.mp4", 320, 240, 3, TestApp.BLUE)))
        val player = shadowOf(ReflectionHelpers.getField<MediaPlayer>(merge, "mp"))
        // b.mp4 plays to its last frame at 5 s, and the player's completion moves on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500))
        assertEquals(DataSource.toDataSource(first.path), player.dataSource)
        assertEquals(0, merge.timeRun)
    }

    @Test
    fun guideShowsOnTheFirstVisitOnly() {
        val clips = arrayListOf(clip("a.mp4", 320, 240, 2, TestApp.RED), clip("b.mp4", 320, 240, 2, TestApp.BLUE))
        val intent = Intent(TestApp.context, MergeVideoActivity::class.java).putParcelableArrayListExtra(Constraint.EXTRA_LIST_VIDEO_MERGE, clips)
        Robolectric.buildActivity(MergeVideoActivity::class.java, intent).setup()
        val guide = ShadowDialog.getLatestDialog()
        assertEquals(TestApp.context.getString(R.string.edit_video_merge), guide.findViewById<TextView>(R.id.tv_content).text.toString())
        Robolectric.buildActivity(MergeVideoActivity::class.java, intent).setup()
        assertEquals(guide, ShadowDialog.getLatestDialog())
    }

    @Test
    fun soundSwitchMutesThePlayerAndTheExport() {
        val merge = mergeScreen(listOf(clip("a.mp4", 320, 240, 2, TestApp.RED), clip("b.mp4", 320, 240, 2, TestApp.BLUE)))
        val sound = merge.findViewById<ImageView>(R.id.iv_sound)
        val player = shadowOf(ReflectionHelpers.getField<MediaPlayer>(merge, "mp"))
        sound.performClick()
        assertEquals(R.drawable.ic_ic_sound_off_grey, shadowOf(sound.drawable).createdFromResId)
        assertEquals(0f, player.leftVolume, 0f)
        sound.performClick()
        assertEquals(R.drawable.ic_ic_sound_on_grey, shadowOf(sound.drawable).createdFromResId)
        assertEquals(1f, player.leftVolume, 0f)
        sound.performClick()
        val output = Container.read(export(merge, "320", "240"))
        assertEquals(listOf("video/avc"), output.formats.map { it.getString(MediaFormat.KEY_MIME) })
    }

    @Test
    fun sizeFieldsStayInBoundsAndMustBeFilled() {
        val merge = mergeScreen(listOf(clip("a.mp4", 320, 240, 2, TestApp.RED), clip("b.mp4", 320, 240, 2, TestApp.BLUE)))
        val width = merge.findViewById<EditText>(R.id.ed_width).apply { requestFocus() }
        width.setText("2000")
        assertEquals("1280", width.text.toString())
        assertEquals(merge.getString(R.string.warn_input), ShadowToast.getTextOfLatestToast())
        width.setText("50")
        assertEquals("100", width.text.toString())
        width.setText("640")
        assertEquals("640", width.text.toString())
        merge.findViewById<View>(R.id.tv_ok).performClick()
        assertEquals(merge.getString(R.string.mess_input_width_height), ShadowToast.getTextOfLatestToast())
        // The screen goes on, and OK with both fields merges.
        export(merge, "320", "240")
    }

    @Test
    fun trimPanelKeepsEachClipsNewRange() {
        val merge = mergeScreen(listOf(clip("a.mp4", 320, 240, 4, TestApp.RED), clip("b.mp4", 320, 240, 3, TestApp.BLUE)))
        merge.findViewById<View>(R.id.sb_video).performClick()
        Device.idleUntil { merge.supportFragmentManager.fragments.any { it.isVisible } }
        assertEquals(merge.getString(R.string.trim), merge.findViewById<TextView>(R.id.tv_name_screen).text.toString())
        val clips = merge.list(R.id.rc_list_videos)
        Device.idleUntil { (0..1).all { clips.row(it).findViewById<ImageView>(R.id.iv_thumb).drawable != null } }
        val seekBar = merge.findViewById<SeekBarTrim>(R.id.sb_trim)
        val frame = seekBar.widthBitmap.toFloat()
        TestApp.drag(seekBar, 5f, 5f + frame)
        clips.row(1).findViewById<View>(R.id.iv_thumb).performClick()
        TestApp.drag(seekBar, 3 * frame + 2, 2 * frame + 2)
        merge.findViewById<View>(R.id.tv_ok).performClick()
        Device.idleUntil { merge.supportFragmentManager.fragments.none { it.isVisible } }
        assertEquals(merge.getString(R.string.merge_), merge.findViewById<TextView>(R.id.tv_name_screen).text.toString())
        // Opened again, the panel shows the kept range and the whole strip of the first clip.
        merge.findViewById<View>(R.id.sb_video).performClick()
        Device.idleUntil { merge.findViewById<SeekBarTrim>(R.id.sb_trim) != null }
        val reopened = merge.findViewById<SeekBarTrim>(R.id.sb_trim)
        Device.idleUntil { ReflectionHelpers.getField<LongSparseArray<Bitmap>>(reopened, "bitmaps").size() == 5 }
        assertEquals(1, reopened.indexFrameStart())
        merge.findViewById<View>(R.id.tv_ok).performClick()
        Device.idleUntil { merge.supportFragmentManager.fragments.none { it.isVisible } }

        // a.mp4 from 1 s to 4 s, then b.mp4 from 0 s to 2 s, sound and all.
        val output = Container.read(export(merge, "320", "240"))
        val frames = output.samplesOf(output.videoTrack())
        assertEquals((0 until 50).map { it * 100000L }, frames.map { it.timeUs })
        TestApp.assertColour(TestApp.RED + 0x080808, Frames.pixel(Container.inflate(frames[0].data), 320, 240, 5, 5))
        TestApp.assertColour(TestApp.BLUE, Frames.pixel(Container.inflate(frames[30].data), 320, 240, 5, 5))
        // The audio copy of a range keeps a sample that falls on its end: b.mp4's at 2 s.
        assertEquals((0..100).map { it * 50000L }, output.samplesOf(1 - output.videoTrack()).map { it.timeUs })
    }

    @Test
    fun anotherClipInThePanelStopsTheFirstClipsStripAndIsMarked() {
        val merge = mergeScreen(listOf(clip("long.mp4", 1280, 720, 30, TestApp.RED), clip("b.mp4", 320, 240, 3, TestApp.BLUE)))
        merge.findViewById<View>(R.id.sb_video).performClick()
        Device.idleUntil { merge.supportFragmentManager.fragments.any { it.isVisible } }
        val first = ReflectionHelpers.getField<Thread>(merge.supportFragmentManager.fragments.single { it.isVisible }, "thread")
        val clips = merge.list(R.id.rc_list_videos)
        val row = clips.row(1)
        // The clip's thumbnail lands in the same turn as the tap.
        (clips.adapter as AdapterVideos).updateThumb(1, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        row.findViewById<View>(R.id.iv_thumb).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, clips.row(1).findViewById<View>(R.id.tv_click).visibility)
        first.join()
        val thumbs = ReflectionHelpers.getField<LongSparseArray<Bitmap>>(merge.findViewById<SeekBarTrim>(R.id.sb_trim), "bitmaps")
        Device.idleUntil { thumbs.size() == 4 }
        TestApp.assertColour(TestApp.BLUE, thumbs[0].getPixel(5, 5))
    }

    @Test
    fun squareClipsFillTheSurfaceHeightAndOneLoopFollowsPlaybackUntilTheScreenCloses() {
        Cache(TestApp.context).putBoolean(Cache.SHOW_GUIDE, true)
        val clips = arrayListOf(clip("a.mp4", 240, 240, 1, TestApp.RED), clip("b.mp4", 240, 240, 1, TestApp.BLUE))
        val controller = Robolectric.buildActivity(MergeVideoActivity::class.java, Intent(TestApp.context, MergeVideoActivity::class.java)
                .putParcelableArrayListExtra(Constraint.EXTRA_LIST_VIDEO_MERGE, clips)).setup()
        val merge = controller.get()
        val player = shadowOf(ReflectionHelpers.getField<MediaPlayer>(merge, "mp"))
        TestApp.squarePicture(player)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500))
        TestApp.assertFillsTheHeight(merge)
        // The clips have taken turns four times; one loop checks the position every 10 ms.
        ShadowLog.clear()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(100, ShadowLog.getLogsForTag("DEBUG").count { it.msg == "bug" })
        TestApp.assertLeavingStopsThePlayer(controller, player)
    }

    @Test
    fun aClipWithoutPicturesJoinsAndLeavesTheOtherClipsThumbnails() {
        val failures = TestApp.uncaught()
        Device.addToGallery(TestApp.context, "good.mp4", 320, 240, 2, TestApp.BLUE)
        TestApp.frameless(Device.addToGallery(TestApp.context, "broken.mp4", 320, 240, 2, TestApp.RED))
        val main = TestApp.start().get()
        main.findViewById<View>(R.id.iv_join_video).performClick()
        tapClip(main, 0)
        tapClip(main, 1)
        // The strip shows both clips, the one without a thumbnail too.
        main.list(R.id.rc_video_select).row(1)
        main.findViewById<View>(R.id.tv_ok).performClick()
        val merge = Robolectric.buildActivity(MergeVideoActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        Device.idleUntil { ReflectionHelpers.getField<LongSparseArray<Bitmap>>(merge, "bitmapThumbs").size() == 2 }
        merge.findViewById<View>(R.id.sb_video).performClick()
        val clips = merge.list(R.id.rc_list_videos)
        Device.idleUntil { clips.row(1).findViewById<ImageView>(R.id.iv_thumb).drawable != null }
        ReflectionHelpers.getField<Thread>(merge.supportFragmentManager.fragments.single { it.isVisible }, "thread").join()
        assertEquals(emptyList<Throwable>(), failures)
    }

    @Test
    fun clipsAreScaledTurnedAndCentred() {
        val wide = clip("wide.mp4", 480, 270, 1, TestApp.GREEN)
        val tall = clip("tall.mp4", 240, 320, 1, TestApp.RED)
        // A 320 x 240 clip turned 90 degrees: red on its left half, blue on its right.
        val halves = Frames.solid(320, 240, TestApp.RED)
        val blue = Frames.solid(320, 240, TestApp.BLUE)
        for ((offset, width, height) in listOf(Triple(0, 320, 240), Triple(76800, 160, 120), Triple(96000, 160, 120))) {
            for (y in 0 until height) for (x in width / 2 until width) halves[offset + y * width + x] = blue[offset + y * width + x]
        }
        val turnedFile = File(Constraint.PATH_VIDEO, "turned.mp4")
        val formats = Device.clip(320, 240, 1, 0, audio = false, rotation = 90).formats
        turnedFile.outputStream().use { out ->
            Container(formats, (0 until 10).map { Sample(0, it * 100000L, 1, Container.deflate(halves)) }).write(out)
        }
        val turned = MergeVideo(turnedFile.path, 1000, 1000, 0)
        val clips = arrayListOf(wide, tall, turned)
        var output: String? = null
        GenerateMergeVideoTask(TestApp.context, 320, 240, false, object : GenerateMergeVideoTask.Listener {
            override fun doProgress(progress: Int) {}
            override fun done(pathOut: String) { output = pathOut }
        }).execute(clips)
        Device.idleUntil { output != null }

        assertEquals(listOf(1f, 0.5625f, 1f), clips.map { it.scaleX })
        assertEquals(listOf(0.75f, 1f, 0.5625f), clips.map { it.scaleY })
        val frames = Container.read(output!!).samplesOf(0).map { Container.inflate(it.data) }
        assertEquals(30, frames.size)
        TestApp.assertColour(TestApp.GREEN, Frames.pixel(frames[0], 320, 240, 160, 120))
        TestApp.assertColour(0, Frames.pixel(frames[0], 320, 240, 160, 20))
        TestApp.assertColour(TestApp.RED, Frames.pixel(frames[10], 320, 240, 160, 120))
        TestApp.assertColour(0, Frames.pixel(frames[10], 320, 240, 40, 120))
        // Turned clockwise, the left half comes on top, in a 180 x 240 area in the middle.
        TestApp.assertColour(TestApp.RED, Frames.pixel(frames[20], 320, 240, 160, 60))
        TestApp.assertColour(TestApp.BLUE, Frames.pixel(frames[20], 320, 240, 160, 180))
        TestApp.assertColour(0, Frames.pixel(frames[20], 320, 240, 40, 120))
    }

    @Test
    fun mergeVideoSurvivesAParcel() {
        val video = MergeVideo("/clips/a.mp4", 9000, 7000, 2000, 320, 240, true)
        val parcel = Parcel.obtain()
        video.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        assertEquals(video, MergeVideo.CREATOR.createFromParcel(parcel))
    }
}
