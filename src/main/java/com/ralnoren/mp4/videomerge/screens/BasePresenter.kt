/*
 * Generic presenter contract: setView attaches a view of type T, and onStart and onStop are
 * lifecycle hooks.
 */
package com.ralnoren.mp4.videomerge.screens

interface BasePresenter<T> {

    fun setView(view: T)

    fun onStart()

    fun onStop()
}
