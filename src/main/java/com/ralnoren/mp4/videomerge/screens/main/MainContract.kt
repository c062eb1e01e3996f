/*
 * Pairs the main screen's View, which shows video lists, errors, a progress dialog, thumbnails and
 * the dark-mode state, with its Presenter, which loads gallery videos and collections and reads or
 * stores the dark-mode flag.
 */
package com.ralnoren.mp4.videomerge.screens.main

import android.graphics.Bitmap

import com.ralnoren.mp4.videomerge.data.model.Video
import com.ralnoren.mp4.videomerge.screens.BasePresenter

interface MainContract {

    interface View {

        fun showVideos(videos: MutableList<Video>)

        fun showCollections(videos: MutableList<Video>)

        fun showErrorVideosColletions()

        fun showErrorVideosGallery()

        fun showDarkMode(isDark: Boolean)

        fun showDialogChoice()

        fun showDialogProgress()

        fun updateProgressDialog(message: String)

        fun updateThumb(thumb: Pair<Int, Bitmap>)

        fun dimissDialog()
    }

    interface Presenter : BasePresenter<View> {

        fun getVideos()

        fun getCollections()

        fun updateDarkMode(isDark: Boolean)

        fun getDarkMode()
    }
}
