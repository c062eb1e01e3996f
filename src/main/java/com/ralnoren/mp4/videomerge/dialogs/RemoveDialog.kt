/*
 * Confirmation dialog that shows the message given at construction with two buttons, cancel and
 * remove. Each button dismisses the dialog and then calls the matching OnClickDialog method.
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
import com.ralnoren.mp4.videomerge.widgets.TextViewNormal

class RemoveDialog(
        context: Context,
        private var message: String,
        private var listener: OnClickDialog
) : Dialog(context) {

    interface OnClickDialog {
        fun onClickCancel()

        fun onClickRemove()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Requested before setContentView, as window features cannot be added once content is set;
        // the transparent background lets the layout's own shape show through.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.dialog_remove)
        findViewById<TextViewBlod>(R.id.tv_cancel).setOnClickListener {
            dismiss()
            listener.onClickCancel()
        }
        findViewById<TextViewBlod>(R.id.tv_remove).setOnClickListener {
            dismiss()
            listener.onClickRemove()
        }
        val content = findViewById<TextViewNormal>(R.id.tv_content)
        content.text = message
    }
}
