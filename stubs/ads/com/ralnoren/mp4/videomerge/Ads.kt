// Stand-in for the ad SDK that the app imports: it serves no ad. Every request answers
// onError(), so the screen hides its ad container. The ad service itself is not rebuilt.
package com.ralnoren.mp4.videomerge

import android.app.Activity
import android.view.ViewGroup

object Ads {

    interface OnAdsListener {
        fun onError()
        fun onAdLoaded()
        fun onAdOpened()
    }

    fun b(activity: Activity, container: ViewGroup, listener: OnAdsListener) {
        listener.onError()
    }
}
