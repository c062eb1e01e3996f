/*
 * Implements the local data source by forwarding both video requests to a VideoLocalDataSource
 * built from the given context, so callers get results only through the callback they pass in.
 */
package com.ralnoren.mp4.videomerge.data.repository

import android.content.Context

import com.ralnoren.mp4.videomerge.data.model.Video
import com.ralnoren.mp4.videomerge.data.source.VideoDataSource
import com.ralnoren.mp4.videomerge.data.source.local.video.VideoLocalDataSource

class VideoRepository(context: Context) : VideoDataSource.LocalDataSource {

    private var videoLocalDataSource: VideoLocalDataSource = VideoLocalDataSource(context)

    override fun getVideos(callback: VideoDataSource.Callback<MutableList<Video>>) {
        videoLocalDataSource.getVideos(callback)
    }

    override fun getColections(callback: VideoDataSource.Callback<MutableList<Video>>) {
        videoLocalDataSource.getColections(callback)
    }
}
