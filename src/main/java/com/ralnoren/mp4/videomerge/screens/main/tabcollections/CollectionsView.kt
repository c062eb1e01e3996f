/*
 * Callbacks through which a presenter pushes the video list, a load failure or dark mode.
 */
package com.ralnoren.mp4.videomerge.screens.main.tabcollections

import com.ralnoren.mp4.videomerge.data.model.Video

interface CollectionsView {
    fun showCollections(videos: List<Video>)
    fun showErrorCollections()
    fun updateDarkMode(isDark: Boolean)
}
