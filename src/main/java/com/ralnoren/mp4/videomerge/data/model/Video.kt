/*
 * Describes one video file: its id, name, path, dimensions, date, duration, size, optional
 * thumbnail and selection flag, all carried through a Parcel. writeToParcel and the Parcel
 * constructor must keep the same field order, with the thumbnail written as a nullable Parcelable.
 */
package com.ralnoren.mp4.videomerge.data.model

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable

data class Video(
    var id: Long,
    var name: String,
    var path: String,
    var width: Int,
    var height: Int,
    var date: Long,
    var duration: Long,
    var size: Long,
    var thumb: Bitmap? = null,
    var status: Boolean = false
) : Parcelable {
    /**
     * If a null name or path is read back, the !! throws.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readParcelable(Bitmap::class.java.classLoader),
        parcel.readByte() != 0.toByte()
    ) {
    }

    companion object CREATOR : Parcelable.Creator<Video> {
        override fun createFromParcel(parcel: Parcel): Video {
            return Video(parcel)
        }

        override fun newArray(size: Int): Array<Video?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * When dest is null, every write is skipped and nothing is written.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeLong(id)
        dest?.writeString(name)
        dest?.writeString(path)
        dest?.writeInt(width)
        dest?.writeInt(height)
        dest?.writeLong(date)
        dest?.writeLong(duration)
        dest?.writeLong(size)
        dest?.writeParcelable(thumb, flags)
        dest?.writeByte(if (status) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }
}
