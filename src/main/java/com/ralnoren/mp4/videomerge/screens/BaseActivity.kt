/*
 * An empty open AppCompatActivity subclass that serves as a common parent type.
 */
package com.ralnoren.mp4.videomerge.screens

import android.support.v7.app.AppCompatActivity

open class BaseActivity : AppCompatActivity()
