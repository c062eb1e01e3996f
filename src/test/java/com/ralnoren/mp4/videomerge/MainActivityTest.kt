package com.ralnoren.mp4.videomerge

import android.Manifest
import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.ralnoren.mp4.videomerge.screens.main.MainActivity
import com.ralnoren.mp4.videomerge.utils.Constraint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startShowsEmptyCollections() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (i in 0..50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(File(Constraint.PATH_VIDEO).isDirectory)
        val create = activity.findViewById<TextView>(R.id.tv_creat_new)
        assertEquals(View.VISIBLE, create.visibility)
        assertEquals("Create new", create.text.toString())
    }
}
