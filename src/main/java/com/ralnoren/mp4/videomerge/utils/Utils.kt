package com.ralnoren.mp4.videomerge.utils

import android.app.Activity
import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat
import java.io.File

object Utils {

    /**
     * PERMISSION_GRANTED only when every permission is granted.
     */
    fun checkPermission(activity: Activity, permissions: Array<String>): Int {
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return PackageManager.PERMISSION_DENIED
            }
        }
        return PackageManager.PERMISSION_GRANTED
    }

    fun creatFolder() {
        File(Constraint.PATH_VIDEO).mkdirs()
    }

    /**
     * Creates the file, so two calls in a row never return the same path.
     */
    fun creatVideoOuput(prefix: String): String {
        return File.createTempFile(prefix + "_", ".mp4", File(Constraint.PATH_VIDEO)).absolutePath
    }

    /**
     * A temporary file outside the app's folder, for the audio-only copies made while merging.
     */
    fun creatAudioOuput(prefix: String): String {
        return File.createTempFile("AUDIO_" + prefix, ".mp4").absolutePath
    }
}
