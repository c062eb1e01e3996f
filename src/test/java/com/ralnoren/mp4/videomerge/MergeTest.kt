package com.ralnoren.mp4.videomerge

import android.content.Intent
import android.media.MediaExtractor
import android.media.MediaFormat
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.ralnoren.mp4.videomerge.TestApp.list
import com.ralnoren.mp4.videomerge.TestApp.row
import com.ralnoren.mp4.videomerge.TestApp.texts
import com.ralnoren.mp4.videomerge.data.model.MergeVideo
import com.ralnoren.mp4.videomerge.screens.main.AdapterVideos
import com.ralnoren.mp4.videomerge.screens.main.MainActivity
import com.ralnoren.mp4.videomerge.screens.mergevideo.MergeVideoActivity
import com.ralnoren.mp4.videomerge.utils.Constraint
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.device.Container
import stubs.device.Device
import stubs.device.Frames
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MergeTest {

    @Before
    fun setUp() = Device.install()

    /** Opens the join tab and waits for the gallery with its thumbnails. */
    private fun joinTab(main: MainActivity): AdapterVideos {
        main.findViewById<View>(R.id.iv_join_video).performClick()
        val adapter = main.list(R.id.rc_list_videos).adapter as AdapterVideos
        Device.idleUntil { adapter.videos?.all { it.thumb != null } == true }
        return adapter
    }

    private fun tapClip(main: MainActivity, position: Int) = main.list(R.id.rc_list_videos).row(position).performClick()

    @Test
    fun joinTabCollectsUpToFiveClipsAndOpensTheMergeScreen() {
        val paths = listOf(Device.addToGallery(TestApp.context, "long.mp4", 320, 240, 20, TestApp.RED)) +
                (1..5).map { Device.addToGallery(TestApp.context, "clip$it.mp4", 320, 240, 2, TestApp.GREEN) }
        val main = TestApp.start().get()
        joinTab(main)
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
        joinTab(controller.get())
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
        return File(Constraint.PATH_VIDEO).listFiles()!!.single { it.length() > 0 }.path
    }

    @Test
    fun mergeScreenExportsTheClipsWithTheirSound() {
        Device.addToGallery(TestApp.context, "wide.mp4", 320, 240, 4, TestApp.RED)
        Device.addToGallery(TestApp.context, "tall.mp4", 240, 320, 3, TestApp.BLUE)
        val (mainController, started) = mergeScreen(1, 0)
        mainController.pause().stop()
        val merge = Robolectric.buildActivity(MergeVideoActivity::class.java, started).setup().get()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_remove).performClick()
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
}
