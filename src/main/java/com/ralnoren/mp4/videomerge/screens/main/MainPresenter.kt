/*
 * Drives the main screen. Each load shows the progress dialog, asks VideoRepository for data
 * through a callback, passes the result or an error to the view, then dismisses the dialog.
 * Gallery loads also forward each video's thumbnail as it arrives, while collection loads ignore
 * thumbnails. The dark-mode flag is kept in Cache under DARK_MODE and is read and written through
 * a new Cache each time. Every view call is skipped while no view has been set.
 */
package com.ralnoren.mp4.videomerge.screens.main

import android.content.Context
import android.graphics.Bitmap

import com.ralnoren.mp4.videomerge.data.model.Video
import com.ralnoren.mp4.videomerge.data.repository.VideoRepository
import com.ralnoren.mp4.videomerge.data.source.VideoDataSource
import com.ralnoren.mp4.videomerge.data.source.local.setting.Cache

class MainPresenter(
        private var context: Context,
        private var model: VideoRepository) : MainContract.Presenter {

    private var view: MainContract.View? = null

    override fun setView(view: MainContract.View) {
        this.view = view
    }

    /**
     * Applies the saved theme before loading collections; gallery videos are not loaded here.
     */
    override fun onStart() {
        getDarkMode()
        getCollections()
    }

    override fun onStop() {
    }

    override fun getVideos() {
        view?.run {
            showDialogProgress()
        }
        model.getVideos(object : VideoDataSource.Callback<MutableList<Video>> {

            // The list is shown before the dialog is dismissed. Because onDone does nothing,
            // success and failure are the only points where the dialog closes.
            override fun onGetDataSuccess(data: MutableList<Video>) {
                view?.run {
                    showVideos(data)
                }
                view?.run {
                    dimissDialog()
                }
            }

            override fun onUpdateThumbVideo(thumb: Pair<Int, Bitmap>) {
                view?.run {
                    updateThumb(thumb)
                }
            }

            override fun onFail(mess: String) {
                view?.run {
                    showErrorVideosGallery()
                }
                view?.run {
                    dimissDialog()
                }
            }

            override fun onDone() {}
        })
    }

    override fun getCollections() {
        view?.run {
            showDialogProgress()
        }
        model.getColections(object : VideoDataSource.Callback<MutableList<Video>> {

            override fun onGetDataSuccess(data: MutableList<Video>) {
                view?.run {
                    showCollections(data)
                }
                view?.run {
                    dimissDialog()
                }
            }

            override fun onUpdateThumbVideo(thumb: Pair<Int, Bitmap>) {}

            override fun onFail(mess: String) {
                view?.run {
                    showErrorVideosColletions()
                }
                view?.run {
                    dimissDialog()
                }
            }

            override fun onDone() {
            }
        })
    }

    /**
     * Saves the flag before updating the view, so getDarkMode on the next onStart shows the same
     * value.
     */
    override fun updateDarkMode(isDark: Boolean) {
        Cache(context).putBoolean(Cache.DARK_MODE, isDark)
        view?.run {
            showDarkMode(isDark)
        }
    }

    override fun getDarkMode() {
        view?.run {
            showDarkMode(Cache(context).getBoolean(Cache.DARK_MODE))
        }
    }
}
