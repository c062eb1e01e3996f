/*
 * Robolectric tests that drive the trim flow as a user would, from picking a clip on the main
 * screen's gallery tab to the trimmed file showing up in the collections list. They also check the
 * trim screen's handle limits, the selection rule of the gallery list, and GenerateTrimVideoTask
 * called directly. Device.install runs before each test, so every test seeds its own clips before
 * starting a screen. Each trimmed file is checked by reading back its sample times through
 * sampleTimes.
 */
package com.ralnoren.mp4.videomerge

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaExtractor
import android.os.Looper
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.util.LongSparseArray
import android.view.View
import android.widget.TextView
import com.ralnoren.mp4.videomerge.TestApp.drag
import com.ralnoren.mp4.videomerge.TestApp.galleryTab
import com.ralnoren.mp4.videomerge.TestApp.list
import com.ralnoren.mp4.videomerge.TestApp.row
import com.ralnoren.mp4.videomerge.TestApp.texts
import com.ralnoren.mp4.videomerge.TestApp.trimFirstClip
import com.ralnoren.mp4.videomerge.screens.trimvideo.TrimVideoActivity
import com.ralnoren.mp4.videomerge.utils.Constraint
import com.ralnoren.mp4.videomerge.utils.GenerateTrimVideoTask
import com.ralnoren.mp4.videomerge.widgets.SeekBarTrim
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import stubs.device.Device
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TrimTest {

    @Before
    fun setUp() = Device.install()

    /**
     * Gives the presentation times, in microseconds, of the first track whose MIME type starts
     * with mimePrefix. first throws if no track matches, so a missing track fails the test.
     */
    private fun sampleTimes(path: String, mimePrefix: String): List<Long> {
        val extractor = MediaExtractor()
        extractor.setDataSource(path)
        extractor.selectTrack((0 until extractor.trackCount).first { extractor.getTrackFormat(it).getString("mime")!!.startsWith(mimePrefix) })
        val times = mutableListOf<Long>()
        // MediaExtractor reports a negative sample time once the selected track is exhausted,
        // which ends the loop.
        while (extractor.sampleTime >= 0) {
            times.add(extractor.sampleTime)
            extractor.advance()
        }
        return times
    }

    @Test
    fun trimTabListsTheGalleryAndOpensTheTrimScreen() {
        val old = Device.addToGallery(TestApp.context, "old.mp4", 320, 240, 6, TestApp.RED)
        // Entered straight into MediaStore with no file and a zero duration; the item count of 2
        // below shows the trim tab leaves it out.
        TestApp.context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, "empty.mp4")
            put(MediaStore.Video.Media.DURATION, 0L)
        })
        Device.addToGallery(TestApp.context, "new.mp4", 240, 320, 8, TestApp.BLUE)
        val main = TestApp.start().get()
        val adapter = main.galleryTab(R.id.tv_trim_video)
        val list = main.list(R.id.rc_list_videos)
        assertEquals(2, adapter.itemCount)
        // Rows run newest first, so new.mp4, added last, is row 0; durations read as
        // hours:minutes:seconds.
        assertEquals(listOf("new.mp4", "00:00:08"), texts(list.row(0)).take(2))
        assertEquals(listOf("old.mp4", "00:00:06"), texts(list.row(1)).take(2))
        // Each thumbnail lands on its own row: blue for the newest, red for the oldest.
        TestApp.assertColour(TestApp.BLUE, adapter.videos!![0].thumb!!.getPixel(10, 10))
        TestApp.assertColour(TestApp.RED, adapter.videos!![1].thumb!!.getPixel(10, 10))

        // No row is selected yet, so OK only shows a toast and starts nothing.
        main.findViewById<View>(R.id.tv_ok).performClick()
        assertEquals(main.getString(R.string.no_video_trim), ShadowToast.getTextOfLatestToast())

        // Row 1 is old.mp4, so the intent must carry its path and its 320 x 240 size.
        list.row(1).performClick()
        main.findViewById<View>(R.id.tv_ok).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(TrimVideoActivity::class.java.name, intent.component!!.className)
        assertEquals(old, intent.getStringExtra(Constraint.EXTRA_VIDEO))
        assertEquals(320, intent.getIntExtra(Constraint.EXTRA_WIDTH_VIDEO, 0))
        assertEquals(240, intent.getIntExtra(Constraint.EXTRA_HEIGHT_VIDEO, 0))
    }

    @Test
    fun trimScreenWritesTheRangeAndCollectionsListsIt() {
        Device.addToGallery(TestApp.context, "clip.mp4", 320, 240, 10, TestApp.GREEN)
        val mainController = TestApp.start()
        val main = mainController.get()
        val started = main.trimFirstClip()
        // Main is paused and stopped as if the trim screen covered it, so that restart and resume
        // below reload its collections.
        mainController.pause().stop()

        val trim = Robolectric.buildActivity(TrimVideoActivity::class.java, started).setup().get()
        val seekBar = trim.findViewById<SeekBarTrim>(R.id.sb_trim)
        // A 10 s clip is expected to give 11 strip bitmaps, the same seconds + 1 that trimScreen
        // waits for.
        Device.idleUntil { ReflectionHelpers.getField<LongSparseArray<Bitmap>>(seekBar, "bitmaps").size() == 11 }
        // One bitmap's width is one second of the strip, so a drag of n frames moves a handle n
        // seconds: 2 frames from x = 5 puts the start at 2 s, and the drag grabbed at 5 frames
        // takes the end from 5 s to 6 s.
        val frame = seekBar.widthBitmap.toFloat()
        drag(seekBar, 5f, 5f + 2 * frame)
        drag(seekBar, 5 * frame - 2, 6 * frame - 2)
        Device.idleUntil { trim.findViewById<TextView>(R.id.tv_time_start).text.toString() == "00:00:02" }
        Device.idleUntil { trim.findViewById<TextView>(R.id.tv_time_end).text.toString() == "00:00:06" }
        drag(seekBar, 6 * frame - 2, 5 * frame - 2)
        // Playback loops inside 2 s to 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertTrue(trim.mp.currentPosition in 2000..5000)
        assertEquals("00:00:05", trim.findViewById<TextView>(R.id.tv_time_end).text.toString())

        trim.findViewById<View>(R.id.tv_ok).performClick()
        Device.idleUntil { trim.isFinishing }
        // 200 is the result code the trim screen returns after a successful save.
        assertEquals(200, shadowOf(trim).resultCode)
        // single fails if the folder holds no trimmed file or more than one.
        val output = File(Constraint.PATH_VIDEO).listFiles()!!.single { it.name.startsWith("TRIM") }.path
        // Both tracks hold 2 s to 5 s, written from 0.
        assertEquals((0..30).map { it * 100000L }, sampleTimes(output, "video/"))
        assertEquals((0..60).map { it * 50000L }, sampleTimes(output, "audio/"))

        // Hands the trim screen's result back to main, as the system would once the trim screen
        // finishes.
        shadowOf(main).receiveResult(started, 200, shadowOf(trim).resultIntent)
        mainController.restart().resume()
        val collections = main.list(R.id.rc_collections)
        Device.idleUntil { collections.visibility == View.VISIBLE && collections.adapter!!.itemCount == 1 }
        assertEquals(File(output).name, texts(collections.row(0))[0])
        // The collection row shows the saved file's name and its 3 s length.
        assertEquals("00:00:03", texts(collections.row(0))[1])
    }

    /** The trim screen for a clip of the gallery, once its strip is loaded. */
    private fun trimScreen(seconds: Int): TrimVideoActivity {
        // Opens the trim screen directly with only the clip's path, skipping the main screen and
        // the size extras it would add.
        val intent = android.content.Intent(TestApp.context, TrimVideoActivity::class.java)
                .putExtra(Constraint.EXTRA_VIDEO, Device.addToGallery(TestApp.context, "clip.mp4", 320, 240, seconds, TestApp.RED))
        val trim = Robolectric.buildActivity(TrimVideoActivity::class.java, intent).setup().get()
        val seekBar = trim.findViewById<SeekBarTrim>(R.id.sb_trim)
        Device.idleUntil { ReflectionHelpers.getField<LongSparseArray<Bitmap>>(seekBar, "bitmaps").size() == seconds + 1 }
        return trim
    }

    @Test
    fun handlesStayAFrameApartAndInsideTheStrip() {
        val trim = trimScreen(10)
        val seekBar = trim.findViewById<SeekBarTrim>(R.id.sb_trim)
        val frame = seekBar.widthBitmap.toFloat()
        // A drag that goes past the strip's left edge clamps the start at frame 0.
        drag(seekBar, 5f, -3 * frame)
        assertEquals(0, seekBar.indexFrameStart())
        Device.idleUntil { trim.findViewById<TextView>(R.id.tv_time_start).text.toString() == "00:00:00" }
        // The end handle sits at 5 s: the start stops a frame and a handle short of it.
        drag(seekBar, 5f, 5f + 4 * frame)
        assertEquals(0, seekBar.indexFrameStart())
        drag(seekBar, 5f, 5f + 3 * frame)
        // A 4-frame move is refused and the start stays at 0, while a 3-frame move lands it on
        // frame 3.
        assertEquals(3, seekBar.indexFrameStart())
        drag(seekBar, 5 * frame - 2, 3 * frame)
        // The end stays on frame 5 both when pushed toward the start at frame 3 and when pulled
        // past the strip's right edge.
        assertEquals(5, seekBar.indexFrameEnd())
        drag(seekBar, 5 * frame - 2, seekBar.width + frame)
        assertEquals(5, seekBar.indexFrameEnd())
    }

    @Test
    fun oneRowStaysSelected() {
        // b.mp4 is added last, so it is row 0 and a.mp4 is row 1.
        Device.addToGallery(TestApp.context, "a.mp4", 320, 240, 2, TestApp.RED)
        Device.addToGallery(TestApp.context, "b.mp4", 320, 240, 2, TestApp.BLUE)
        val main = TestApp.start().get()
        val adapter = main.galleryTab(R.id.iv_trim_video)
        val list = main.list(R.id.rc_list_videos)
        list.row(0).performClick()
        list.row(1).performClick()
        // Tapping the selected row again keeps it selected instead of clearing it, so only a.mp4,
        // row 1, is marked.
        list.row(1).performClick()
        assertEquals(listOf(false, true), adapter.videos!!.map { it.status })
        assertEquals("a.mp4", adapter.getItemVideoSelected()!!.name)
    }

    @Test
    fun trimStartsAtTheClosestSyncAndStopsAfterTheEnd() {
        val source = File(Constraint.PATH_VIDEO, "source.mp4").apply { parentFile!!.mkdirs() }
        Device.writeClip(source, 320, 240, 10, TestApp.GREEN)
        val output = File(source.parent, "out.mp4").path
        // The listener does nothing because trimVideo is called directly on the test thread and
        // its output file is checked afterward.
        val task = GenerateTrimVideoTask(TestApp.context, source.path, 2600, 4000, object : GenerateTrimVideoTask.Listener {
            override fun doProgress(progress: Int) {}
            override fun done(pathOut: String) {}
        })
        // Video starts at the sync frame closest to 2.6 s (3 s), audio at 2.6 s, which the output
        // starts from; the last samples kept are those at 4 s.
        task.trimVideo(source.path, output, 2600, 4000, true, true)
        // Video runs from 3 s to 4 s, written at 0.4 s to 1.4 s relative to the 2.6 s start: 11
        // frames.
        assertEquals((4..14).map { it * 100000L }, sampleTimes(output, "video/"))
        // Audio runs 0 to 1.4 s in 50 ms steps, 29 samples; from 2.4 s the second call gives 0 to
        // 1.6 s, 33 samples.
        assertEquals((0..28).map { it * 50000L }, sampleTimes(output, "audio/"))
        task.trimVideo(source.path, output, 2400, 4000, true, false)
        assertEquals((0..32).map { it * 50000L }, sampleTimes(output, "audio/"))
        // Past 35 minutes, a time in microseconds no longer fits an Int.
        val long = File(source.parent, "long.mp4").also { Device.writeClip(it, 16, 16, 2160, TestApp.GREEN, audio = false) }
        // A 2160 s clip without audio, trimmed from 2150 s: that is 2,150,000,000 µs, above
        // Int.MAX_VALUE (2,147,483,647 µs, about 2147.5 s), and the output must still hold 21
        // frames, 0 to 2 s.
        task.trimVideo(long.path, output, 2150000, 2152000, true, true)
        assertEquals((0..20).map { it * 100000L }, sampleTimes(output, "video/"))
    }

    @Test
    fun aSquareClipFillsTheSurfaceHeightAndBackReleasesThePlayer() {
        val intent = Intent(TestApp.context, TrimVideoActivity::class.java)
                .putExtra(Constraint.EXTRA_VIDEO, Device.addToGallery(TestApp.context, "square.mp4", 240, 240, 3, TestApp.RED))
        val controller = Robolectric.buildActivity(TrimVideoActivity::class.java, intent).setup()
        val trim = controller.get()
        // The player's size is set before startVideo so that the screen computes its view size
        // from 240 x 240.
        TestApp.squarePicture(shadowOf(trim.mp))
        trim.startVideo()
        shadowOf(Looper.getMainLooper()).idle()
        TestApp.assertFillsTheHeight(trim)
        TestApp.assertLeavingStopsThePlayer(controller, shadowOf(trim.mp))
    }

    @Test
    fun aClipWithoutPicturesLeavesTheStripThreadAlive() {
        // Installs the handler before the screen starts, so an exception on the strip's thread is
        // caught and recorded.
        val failures = TestApp.uncaught()
        // The clip stays in the gallery under its path but now holds no video sample to decode.
        val path = Device.addToGallery(TestApp.context, "broken.mp4", 320, 240, 2, TestApp.RED).also { TestApp.frameless(it) }
        val trim = Robolectric.buildActivity(TrimVideoActivity::class.java, Intent(TestApp.context, TrimVideoActivity::class.java)
                .putExtra(Constraint.EXTRA_VIDEO, path)).setup().get()
        // Waits for the strip's thread to end; thread!! fails the test if the screen never started
        // one.
        trim.thread!!.join()
        assertEquals(emptyList<Throwable>(), failures)
    }
}
