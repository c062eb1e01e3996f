package com.ralnoren.mp4.videomerge

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralnoren.mp4.videomerge.screens.main.AdapterVideos
import com.ralnoren.mp4.videomerge.screens.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers
import stubs.device.Container
import stubs.device.Device
import java.io.File
import java.time.Duration
import java.util.Collections

/** The app as a user runs it on the stand-in phone. */
object TestApp {
    const val RED = 0xC02020
    const val GREEN = 0x20A040
    const val BLUE = 0x2040C0

    val context get() = RuntimeEnvironment.getApplication()

    fun grantStorage() = shadowOf(context).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /** Starts MainActivity with the storage permissions granted and waits for the collections. */
    fun start(): ActivityController<MainActivity> {
        grantStorage()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        Device.idleUntil { ShadowDialog.getLatestDialog()?.isShowing != true }
        return controller
    }

    /** Taps a gallery tab (trim or join) and waits for its list with every thumbnail. */
    fun MainActivity.galleryTab(tab: Int): AdapterVideos {
        findViewById<View>(tab).performClick()
        val adapter = list(R.id.rc_list_videos).adapter as AdapterVideos
        Device.idleUntil { adapter.videos?.all { it.thumb != null } == true }
        return adapter
    }

    /** Picks the trim tab's first clip and taps OK; returns the intent that starts the trim screen. */
    fun MainActivity.trimFirstClip(): Intent {
        galleryTab(R.id.iv_trim_video)
        list(R.id.rc_list_videos).row(0).performClick()
        findViewById<View>(R.id.tv_ok).performClick()
        return shadowOf(this).nextStartedActivity
    }

    fun Activity.list(id: Int): RecyclerView {
        Device.idleUntil { findViewById<RecyclerView>(id) != null }
        return findViewById(id)
    }

    /** The row's texts, after waiting for the list to lay it out. */
    fun RecyclerView.row(position: Int): View {
        Device.idleUntil { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The pixel has the colour, give or take the rounding of YUV. */
    fun assertColour(rgb: Int, pixel: Int) {
        for (shift in listOf(16, 8, 0)) {
            assertTrue("colour %06x, pixel %06x".format(rgb, pixel and 0xFFFFFF),
                    Math.abs((rgb shr shift and 255) - (pixel shr shift and 255)) <= 6)
        }
    }

    /** Rewrites a clip as one whose video track has no frame to decode. */
    fun frameless(path: String) = File(path).outputStream().use { Container(Device.clip(16, 16, 2, 0).formats, emptyList()).write(it) }

    /** The exceptions that end the app's background threads from now on. */
    fun uncaught(): List<Throwable> {
        val failures = Collections.synchronizedList(mutableListOf<Throwable>())
        Thread.setDefaultUncaughtExceptionHandler { _, e -> failures.add(e); e.printStackTrace() }
        return failures
    }

    /** Gives the player stand-in, which has no picture size of its own, a square picture. */
    fun squarePicture(player: ShadowMediaPlayer) {
        ReflectionHelpers.setField(player, "videoWidth", 240)
        ReflectionHelpers.setField(player, "videoHeight", 240)
    }

    /** The screen's video is as wide as it is high, and fills its surface's height. */
    fun assertFillsTheHeight(screen: Activity) {
        val height = screen.findViewById<View>(R.id.sfv_videoview).height
        assertTrue(height > 0)
        assertEquals(listOf(height, height), listOf("widthView", "heightView").map { ReflectionHelpers.getField<Int>(screen, it) })
    }

    /** Leaves the screen: its player is released and its polling loop, which logs under DEBUG, stops. */
    fun assertLeavingStopsThePlayer(controller: ActivityController<*>, player: ShadowMediaPlayer) {
        controller.pause().stop().destroy()
        assertEquals(ShadowMediaPlayer.State.END, player.state)
        ShadowLog.clear()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(0, ShadowLog.getLogsForTag("DEBUG").size)
    }

    /** A finger put down at fromX and moved to toX. */
    fun drag(view: View, fromX: Float, toX: Float) {
        val time = SystemClock.uptimeMillis()
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to fromX, MotionEvent.ACTION_MOVE to toX, MotionEvent.ACTION_UP to toX)) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, 10f, 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
