/*
 * A title-less dialog whose message text can be replaced while it is open; setCancelable(false)
 * stops back presses and outside taps from closing it, so its owner must dismiss it.
 */
package com.ralnoren.mp4.videomerge.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window

import com.ralnoren.mp4.videomerge.R
import com.ralnoren.mp4.videomerge.widgets.TextViewNormal

class ProgressDialog(context: Context) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCancelable(false)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.dialog_progress)
    }

    /**
     * Looks up the text view in the layout set in onCreate, so call this only after the dialog has
     * been shown.
     */
    fun setContent(content: String) {
        val textContent = findViewById<TextViewNormal>(R.id.tv_content)
        textContent.text = content
    }
}
