/*
 * Callbacks the trim tab implements to receive the video list, a load failure and thumbnails by
 * index.
 */
package com.ralnoren.mp4.videomerge.screens.main.tabtrim

import android.graphics.Bitmap

import com.ralnoren.mp4.videomerge.data.model.Video

interface TrimView {
    fun showVideos(videos:List<Video>)
    fun showVideosErrorMessage()
    fun updateThumbVideos(thumb:Pair<Int,Bitmap>)
}
