// The start: the host's part, like a phone's launcher (run with `mvn -B test -Dtest=AppStart`).
// It installs the device stand-in, seeds a gallery of three clips and one earlier saved video in
// the app's folder, grants the storage permissions as a user would, starts MainActivity, lets the
// loads finish, writes target/screen.png and prints the texts on the screen.
package stubs.device

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralnoren.mp4.videomerge.R
import com.ralnoren.mp4.videomerge.screens.main.MainActivity
import com.ralnoren.mp4.videomerge.utils.Constraint
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        Device.install()
        Device.addToGallery(app, "beach.mp4", 320, 240, 12, 0x2060C0)
        Device.addToGallery(app, "portrait.mp4", 240, 320, 6, 0xC04020, audio = false)
        Device.addToGallery(app, "garden.mp4", 480, 270, 20, 0x30A040)
        File(Constraint.PATH_VIDEO).mkdirs()
        Device.writeClip(File(Constraint.PATH_VIDEO, "TRIM_earlier.mp4"), 320, 240, 8, 0x8040A0)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rc_collections)
        Device.idleUntil { list.visibility == View.VISIBLE && list.childCount > 0 }

        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen (target/screen.png):")
        printTexts(screen)
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
