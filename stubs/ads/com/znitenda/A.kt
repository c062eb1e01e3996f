// Stand-in for the ad SDK's interstitial call that the app imports: it shows nothing.
package com.znitenda

import android.app.Activity

object A {
    fun f(activity: Activity) {
    }
}
