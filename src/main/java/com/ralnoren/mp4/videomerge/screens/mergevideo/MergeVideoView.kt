/*
 * Methods a merge-video host implements: supplying the clip list and theme flag, controlling
 * playback, taking start and end times, and setting toolbar status.
 */
package com.ralnoren.mp4.videomerge.screens.mergevideo

import com.ralnoren.mp4.videomerge.data.model.MergeVideo

interface MergeVideoView {

    fun getListVideos():ArrayList<MergeVideo>

    fun getDarkMode():Boolean

    fun fragmentDestroyView()

    fun updateTimeStartEndTmp(startTime:Int, endTime:Int)

    fun playSpecialIndexVideo(indexVideo:Int)

    fun onPlayVideo()

    fun onPauseVideo()

    fun updateToolbar(status:Boolean)
}
