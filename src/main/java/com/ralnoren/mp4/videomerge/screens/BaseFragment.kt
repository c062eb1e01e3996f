/*
 * An empty open support Fragment subclass that serves as a common parent type.
 */
package com.ralnoren.mp4.videomerge.screens

import android.support.v4.app.Fragment

open class BaseFragment : Fragment() {
}
