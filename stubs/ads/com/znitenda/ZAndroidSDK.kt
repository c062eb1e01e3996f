// Stand-in for the ad SDK's start-up calls that the app imports: both do nothing.
package com.znitenda

import android.app.Activity

object ZAndroidSDK {
    fun init(activity: Activity) {
    }

    fun onPermissionGranted(activity: Activity) {
    }
}
