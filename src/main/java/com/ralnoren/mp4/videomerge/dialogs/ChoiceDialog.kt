/*
 * Shows a title-less dialog with two buttons, trim and merge, and reports the tapped one to the
 * OnClickDialog passed in. Each button dismisses the dialog before calling back, so the listener
 * runs after the dialog is already closed.
 */
package com.ralnoren.mp4.videomerge.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window

import com.ralnoren.mp4.videomerge.R
import com.ralnoren.mp4.videomerge.widgets.TextViewBlod

class ChoiceDialog(
        context: Context,
        private var listener: OnClickDialog
) : Dialog(context) {

    interface OnClickDialog {
        fun onClickTrimVideo()

        fun onClickMergeVideo()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must come before setContentView, because window features can no longer be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.dialog_choice)
        findViewById<TextViewBlod>(R.id.btn_trimvideo).setOnClickListener {
            dismiss()
            listener.onClickTrimVideo()
        }
        findViewById<TextViewBlod>(R.id.btn_mergevideo).setOnClickListener {
            dismiss()
            listener.onClickMergeVideo()
        }
    }
}
