package com.ralnoren.mp4.videomerge

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.support.v4.graphics.ColorUtils
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import com.ralnoren.mp4.videomerge.TestApp.trimFirstClip
import com.ralnoren.mp4.videomerge.TestApp.list
import com.ralnoren.mp4.videomerge.TestApp.row
import com.ralnoren.mp4.videomerge.TestApp.texts
import com.ralnoren.mp4.videomerge.data.model.MergeVideo
import com.ralnoren.mp4.videomerge.data.source.local.setting.Cache
import com.ralnoren.mp4.videomerge.screens.main.MainActivity
import com.ralnoren.mp4.videomerge.screens.main.tabtrim.TrimFragment
import com.ralnoren.mp4.videomerge.screens.mergevideo.MergeVideoActivity
import com.ralnoren.mp4.videomerge.screens.trimvideo.TrimVideoActivity
import com.ralnoren.mp4.videomerge.utils.Constraint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.device.Device
import java.io.File
import java.text.SimpleDateFormat

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val blue get() = TestApp.context.getColor(R.color.color_blue)
    private val white get() = TestApp.context.getColor(R.color.color_white)
    private val grey get() = TestApp.context.getColor(R.color.color_grey)

    @Before
    fun setUp() = Device.install()

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id)

    /** The tab whose label is blue. */
    private fun highlighted(main: MainActivity) =
            listOf(R.id.tv_collection, R.id.tv_trim_video, R.id.tv_join_video).single { text(main, it).currentTextColor == blue }

    @Test
    fun startShowsTheEmptyCollections() {
        val main = TestApp.start().get()
        assertTrue(File(Constraint.PATH_VIDEO).isDirectory)
        assertEquals(View.VISIBLE, text(main, R.id.tv_creat_new).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.rc_collections).visibility)
        assertEquals(R.id.tv_collection, highlighted(main))
    }

    @Test
    fun collectionsListTheSavedVideosNewestFirstAndOpenOne() {
        val folder = File(Constraint.PATH_VIDEO).apply { mkdirs() }
        val older = File(folder, "TRIM_older.mp4")
        Device.writeClip(older, 320, 240, 5, TestApp.RED)
        older.setLastModified(1700000000000)
        Device.writeClip(File(folder, "MERGE_newer.mp4"), 240, 320, 65, TestApp.GREEN)
        File(folder, "notes.txt").writeText("not a video")
        val main = TestApp.start().get()
        val list = main.list(R.id.rc_collections)
        Device.idleUntil { list.visibility == View.VISIBLE }
        assertEquals(2, list.adapter!!.itemCount)
        val today = SimpleDateFormat("dd/MM/yyyy").format(System.currentTimeMillis())
        assertEquals(listOf("MERGE_newer.mp4", "00:01:05"), texts(list.row(0)).take(2))
        assertEquals(today, texts(list.row(0))[3])
        assertEquals(listOf("TRIM_older.mp4", "00:00:05", "14/11/2023"), texts(list.row(1)).filter { !it.endsWith(" Mb") })
        assertNotNull((list.row(1).findViewById<ImageView>(R.id.iv_thumb)).drawable)
        assertEquals(View.GONE, text(main, R.id.tv_creat_new).visibility)

        list.row(1).findViewById<View>(R.id.iv_thumb).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(older.path, intent.data.toString())
        assertEquals("video/mp4", intent.type)
    }

    @Test
    fun darkModeRecoloursTheScreensAndSurvivesARestart() {
        Device.writeClip(File(File(Constraint.PATH_VIDEO).apply { mkdirs() }, "TRIM_a.mp4"), 320, 240, 2, TestApp.RED)
        val controller = TestApp.start()
        val main = controller.get()
        main.findViewById<View>(R.id.iv_setting).performClick()
        val switch = shadowOf(TestApp.context).latestPopupWindow.contentView.findViewById<Switch>(R.id.sw_turn_on_off)
        switch.performClick()
        assertTrue(Cache(main).getBoolean(Cache.DARK_MODE))
        assertEquals(TestApp.context.getColor(R.color.color_black), (main.findViewById<View>(R.id.contraint).background as ColorDrawable).color)
        assertEquals(white, text(main, R.id.tv_trim_video).currentTextColor)
        assertEquals(PorterDuffColorFilter(white, PorterDuff.Mode.SRC_ATOP), main.findViewById<ImageView>(R.id.iv_join_video).drawable.colorFilter)
        assertEquals(blue, text(main, R.id.tv_collection).currentTextColor)
        assertEquals(white, text(main, R.id.tv_name_screen).currentTextColor)
        assertEquals(R.drawable.ic_ic_more_white, shadowOf(main.findViewById<ImageView>(R.id.iv_setting).drawable).createdFromResId)
        // A saved video's texts read on the black background.
        val row = main.list(R.id.rc_collections).row(0)
        for (id in listOf(R.id.tv_name_video, R.id.tv_duration, R.id.tv_size, R.id.tv_date_video)) {
            assertTrue(ColorUtils.calculateContrast(row.findViewById<TextView>(id).currentTextColor, Color.BLACK) > 3)
        }
        switch.performClick()
        assertFalse(Cache(main).getBoolean(Cache.DARK_MODE))
        assertEquals(grey, text(main, R.id.tv_trim_video).currentTextColor)
        assertEquals(grey, text(main, R.id.tv_name_screen).currentTextColor)
        switch.performClick()
        controller.pause().stop().destroy()

        val restarted = TestApp.start().get()
        assertEquals(white, text(restarted, R.id.tv_join_video).currentTextColor)
        assertEquals(white, text(restarted, R.id.tv_name_screen).currentTextColor)
        restarted.findViewById<View>(R.id.tv_trim_video).performClick()
        Device.idleUntil { restarted.supportFragmentManager.fragments.any { it is TrimFragment && it.isVisible } }
        assertEquals(white, text(restarted, R.id.tv_ok).currentTextColor)
    }

    @Test
    fun trimAndMergeScreensTakeTheDarkFlag() {
        val path = Device.addToGallery(TestApp.context, "clip.mp4", 320, 240, 3, TestApp.RED)
        val trim = Robolectric.buildActivity(TrimVideoActivity::class.java, Intent(TestApp.context, TrimVideoActivity::class.java)
                .putExtra(Constraint.EXTRA_VIDEO, path).putExtra(Constraint.EXTRA_DARK_MODE, true)).setup().get()
        assertEquals(white, trim.findViewById<TextView>(R.id.tv_name_screen).currentTextColor)
        val clips = arrayListOf(MergeVideo(path, 3000, 3000, 0), MergeVideo(path, 3000, 3000, 0))
        val merge = Robolectric.buildActivity(MergeVideoActivity::class.java, Intent(TestApp.context, MergeVideoActivity::class.java)
                .putParcelableArrayListExtra(Constraint.EXTRA_LIST_VIDEO_MERGE, clips).putExtra(Constraint.EXTRA_DARK_MODE, true)).setup().get()
        assertEquals(white, merge.findViewById<TextView>(R.id.tv_width).currentTextColor)
        assertEquals(R.drawable.ic_ic_sound_on_white, shadowOf(merge.findViewById<ImageView>(R.id.iv_sound).drawable).createdFromResId)
    }

    @Test
    fun createNewOffersTrimAndMerge() {
        val main = TestApp.start().get()
        text(main, R.id.tv_creat_new).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_trimvideo).performClick()
        assertEquals(R.id.tv_trim_video, highlighted(main))
        main.onBackPressed()
        text(main, R.id.tv_creat_new).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_mergevideo).performClick()
        assertEquals(R.id.tv_join_video, highlighted(main))
        Device.idleUntil { text(main, R.id.tv_name_screen).text == main.getString(R.string.merge_video) }
    }

    @Test
    fun tabsSwitchAndBackReturnsToCollections() {
        val main = TestApp.start().get()
        main.findViewById<View>(R.id.iv_trim_video).performClick()
        Device.idleUntil { text(main, R.id.tv_name_screen).text == main.getString(R.string.trim_video) }
        val trimTab = main.supportFragmentManager.fragments.single { it.isVisible }
        text(main, R.id.tv_trim_video).performClick()
        Device.idleUntil { true }
        assertTrue(trimTab.isVisible)
        main.onBackPressed()
        Device.idleUntil { text(main, R.id.tv_name_screen).text == main.getString(R.string.collections) }
        assertEquals(R.id.tv_collection, highlighted(main))
        text(main, R.id.tv_join_video).performClick()
        Device.idleUntil { text(main, R.id.tv_name_screen).text == main.getString(R.string.merge_video) }
        assertEquals(R.id.tv_join_video, highlighted(main))
        main.findViewById<View>(R.id.iv_collection).performClick()
        Device.idleUntil { text(main, R.id.tv_name_screen).text == main.getString(R.string.collections) }
        assertEquals(R.id.tv_collection, highlighted(main))
    }

    @Test
    fun aResultWithoutDataLeavesTheTab() {
        Device.addToGallery(TestApp.context, "clip.mp4", 320, 240, 3, TestApp.RED)
        val controller = TestApp.start()
        val main = controller.get()
        val started = main.trimFirstClip()
        controller.pause().stop()
        shadowOf(main).receiveResult(started, 200, null)
        controller.restart().resume()
        assertEquals(R.id.tv_trim_video, highlighted(main))
    }

    @Test
    fun permissionAnswerCreatesTheFolderOnlyWhenGranted() {
        val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val refused = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(100, shadowOf(refused).lastRequestedPermission.requestCode)
        assertEquals(permissions.toList(), shadowOf(refused).lastRequestedPermission.requestedPermissions.toList())
        refused.onRequestPermissionsResult(100, permissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertFalse(File(Constraint.PATH_VIDEO).exists())
        val granted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        granted.onRequestPermissionsResult(100, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertTrue(File(Constraint.PATH_VIDEO).isDirectory)
    }

    @Test
    fun settingsStartOff() {
        assertFalse(Cache(TestApp.context).getBoolean(Cache.DARK_MODE))
        assertFalse(Cache(TestApp.context).getBoolean(Cache.SHOW_GUIDE))
    }
}
