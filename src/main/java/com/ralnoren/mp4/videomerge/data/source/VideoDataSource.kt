/*
 * Declares the contract for loading videos: a source takes a Callback and later reports through it
 * a list, a failure message, completion, or single thumbnails keyed by list index.
 */
package com.ralnoren.mp4.videomerge.data.source

import android.graphics.Bitmap

import com.ralnoren.mp4.videomerge.data.model.Video

interface VideoDataSource {

    interface LocalDataSource {
        fun getVideos(callback: Callback<MutableList<Video>>)
        fun getColections(callback: Callback<MutableList<Video>>)
    }

    interface Callback<T> {
        fun onGetDataSuccess(data: T)
        fun onFail(mess: String)
        fun onDone()
        fun onUpdateThumbVideo(thumb: Pair<Int, Bitmap>)
    }
}
