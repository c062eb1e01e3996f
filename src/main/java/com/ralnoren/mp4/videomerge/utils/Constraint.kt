package com.ralnoren.mp4.videomerge.utils

import android.os.Environment

object Constraint {
    /**
     * The app's folder on external storage, where trimmed and merged videos are saved.
     */
    val PATH_VIDEO: String
        get() = Environment.getExternalStorageDirectory().absolutePath + "/VideoMerge"

    const val EXTRA_VIDEO = "extra_video"
    const val EXTRA_WIDTH_VIDEO = "extra_width_video"
    const val EXTRA_HEIGHT_VIDEO = "extra_height_video"
    const val EXTRA_DARK_MODE = "extra_dark_mode"
    const val EXTRA_LIST_VIDEO_MERGE = "extra_list_video_merge"
}
