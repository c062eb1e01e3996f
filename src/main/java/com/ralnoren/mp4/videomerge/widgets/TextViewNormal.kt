/*
 * A TextView whose constructors each apply a regular-weight font from the assets folder through
 * FontCache.
 */
package com.ralnoren.mp4.videomerge.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

class TextViewNormal : TextView {
    val FONT = "UTM AVO.TTF"

    constructor(context: Context?) : super(context) {
        appplyFont(context)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        appplyFont(context)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        appplyFont(context)
    }

    fun appplyFont(context: Context?){
        // A new FontCache is made per call, so its map starts empty for each view.
        setTypeface(FontCache().getTypeface(context , FONT))
    }

}
