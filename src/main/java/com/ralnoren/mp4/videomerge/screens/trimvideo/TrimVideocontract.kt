package com.ralnoren.mp4.videomerge.screens.trimvideo

interface TrimVideocontract {

    interface View {
        fun getVideo(): String

        fun getWidthVideo(): Int

        fun getHeightVideo(): Int

        fun getDarkMode(): Boolean
    }
}
