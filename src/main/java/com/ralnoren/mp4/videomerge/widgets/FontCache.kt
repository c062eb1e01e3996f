/*
 * Loads typefaces from the assets "fonts/" folder by file name and keeps each in a map held by
 * this instance, so repeat lookups skip loading.
 */
package com.ralnoren.mp4.videomerge.widgets

import android.content.Context
import android.graphics.Typeface

class FontCache {

    private val fontCache: HashMap<String , Typeface> = HashMap()

    fun getTypeface(context: Context? , fontname:String):Typeface? {
        var typeface: Typeface? = fontCache.get(fontname)
        if (typeface == null){
            typeface = Typeface.createFromAsset(context?.assets , "fonts/" + fontname)
            fontCache.put(fontname , typeface!!)
        }

        return typeface
    }


}
