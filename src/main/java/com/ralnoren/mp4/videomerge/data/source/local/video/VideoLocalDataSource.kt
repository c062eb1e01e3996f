/*
 * Serves each request by starting a new background task on the shared thread-pool executor, so
 * several loads can run at once; results reach the callback from the task, not from these methods.
 */
package com.ralnoren.mp4.videomerge.data.source.local.video

import android.content.Context
import android.os.AsyncTask

import com.ralnoren.mp4.videomerge.data.model.Video
import com.ralnoren.mp4.videomerge.data.source.VideoDataSource

class VideoLocalDataSource(private var context: Context) : VideoDataSource.LocalDataSource {

    override fun getVideos(callback: VideoDataSource.Callback<MutableList<Video>>) {
        GetVideoAsynTask(context, callback)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    override fun getColections(callback: VideoDataSource.Callback<MutableList<Video>>) {
        GetCollectionsAsynTask(context, callback)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }
}
