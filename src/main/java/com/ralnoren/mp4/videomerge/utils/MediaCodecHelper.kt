package com.ralnoren.mp4.videomerge.utils

import android.media.MediaExtractor
import android.media.MediaFormat

object MediaCodecHelper {

    /**
     * Selects the first video track and returns its index, or -1 when there is none.
     */
    fun MediaExtractor.getAndSelectVideoTrackIndex(): Int = selectFirstTrack("video/")

    /**
     * Selects the first audio track and returns its index, or -1 when there is none.
     */
    fun MediaExtractor.getAndSelectAudioTrackIndex(): Int = selectFirstTrack("audio/")

    private fun MediaExtractor.selectFirstTrack(mimePrefix: String): Int {
        for (i in 0 until trackCount) {
            if (getTrackFormat(i).getString(MediaFormat.KEY_MIME)!!.startsWith(mimePrefix)) {
                selectTrack(i)
                return i
            }
        }
        return -1
    }
}
