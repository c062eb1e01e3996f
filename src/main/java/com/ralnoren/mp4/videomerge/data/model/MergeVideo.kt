/*
 * Holds one clip to merge: its path, duration, trim range, size and selection flag, plus the
 * thumbnail, frame rate, rotation and scale fields. Only the seven constructor fields pass through
 * a Parcel, so the other five return at their defaults after parceling. getInforVideo fills size,
 * frame rate, rotation and duration from the file itself. copyObject carries every field into a
 * new instance.
 */
package com.ralnoren.mp4.videomerge.data.model

import android.graphics.Bitmap
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Parcel
import android.os.Parcelable

data class MergeVideo(
    var path: String,
    var duration: Long,
    var timeEnd: Long,
    var timeStart: Long,
    var width: Int = 0,
    var height: Int = 0,
    var status: Boolean = false
) : Parcelable {
    var thumb: Bitmap? = null
    var frameRate = 0
    var rotation = 0
    var scaleX: Float = 1f
    var scaleY: Float = 0.75f

    /**
     * Reads the fields in the same order writeToParcel writes them; a null path makes the !!
     * throw.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readByte() != 0.toByte()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(path)
        parcel.writeLong(duration)
        parcel.writeLong(timeEnd)
        parcel.writeLong(timeStart)
        parcel.writeInt(width)
        parcel.writeInt(height)
        parcel.writeByte(if (status) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /** Reads size, frame rate, rotation and duration from the file's AVC video track. */
    fun getInforVideo(): MergeVideo {
        val extractor = MediaExtractor()
        try {
            // If setDataSource throws on an unreadable path, the finally block still releases the
            // extractor before the exception propagates.
            path.let { extractor.setDataSource(it) }
            // The loop scans every track without stopping early, so if there are several AVC
            // tracks, the last one's values win.
            for (i in 0 until extractor.trackCount) {
                val format: MediaFormat = extractor.getTrackFormat(i)
                val mime = format.getString(MediaFormat.KEY_MIME)
                if (mime == MediaFormat.MIMETYPE_VIDEO_AVC) {
                    width = format.getInteger(MediaFormat.KEY_WIDTH)
                    height = format.getInteger(MediaFormat.KEY_HEIGHT)
                    try {
                        frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE)
                    } catch (ignore: java.lang.Exception) {
                        frameRate = 0
                    }
                    try {
                        // If the format has no rotation, the earlier value is kept, which is 0 on
                        // a fresh object.
                        rotation = format.getInteger(MediaFormat.KEY_ROTATION)
                    } catch (ignore: java.lang.Exception) {
                    }
                    // Replaces the duration passed at construction with the track's duration,
                    // which MediaFormat gives in microseconds.
                    duration = format.getLong(MediaFormat.KEY_DURATION)
                }
            }
        } finally {
            extractor.release()
        }
        return this
    }

    fun copyObject(): MergeVideo {
        val ob = MergeVideo(
            path,
            duration,
            timeEnd,
            timeStart,
            width,
            height,
            status
        )
        ob.scaleX = this.scaleX
        ob.scaleY = this.scaleY
        // The Bitmap reference is shared, not duplicated, so both objects hold the same thumbnail.
        ob.thumb = this.thumb
        ob.rotation = this.rotation
        ob.frameRate = this.frameRate
        return ob
    }

    companion object CREATOR : Parcelable.Creator<MergeVideo> {
        override fun createFromParcel(parcel: Parcel): MergeVideo {
            return MergeVideo(parcel)
        }

        override fun newArray(size: Int): Array<MergeVideo?> {
            return arrayOfNulls(size)
        }
    }
}
