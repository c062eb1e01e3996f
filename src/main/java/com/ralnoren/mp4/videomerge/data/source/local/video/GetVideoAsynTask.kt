/*
 * Loads the device's video list from MediaStore in the background and reports it in two stages
 * through progress updates: first the whole list, then one scaled thumbnail at a time tagged with
 * its index in that list. Progress values are pairs where a non-null first item is a thumbnail and
 * a null first item means the second holds the list. After the thumbnails, the task reports
 * completion through onDone.
 */
package com.ralnoren.mp4.videomerge.data.source.local.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.provider.MediaStore

import com.ralnoren.mp4.videomerge.R
import com.ralnoren.mp4.videomerge.data.model.Video
import com.ralnoren.mp4.videomerge.data.source.VideoDataSource

class GetVideoAsynTask(private var context: Context, var listener: VideoDataSource.Callback<MutableList<Video>>)
    : AsyncTask<Void, Pair<Pair<Int, Bitmap>?, MutableList<Video>?>, Boolean>() {
    /**
     * These indexes follow the order of the projection array in getVideos and must change with it.
     */
    private var ID = 0
    private val NAME = 1
    private val DATA = 2
    private val WIDTH = 3
    private val HEIGHT = 4
    private val DATE_ADD = 5
    private val DURATION = 6
    private val SIZE = 7

    override fun doInBackground(vararg params: Void?): Boolean {
        val videos: MutableList<Video> = getVideos(context)
        // Sent before thumbnails are fetched so the list can be shown while thumbnails are still
        // loading.
        publishProgress(Pair(null, videos))
        getThumbVideos(videos)
        return true
    }

    override fun onProgressUpdate(vararg values: Pair<Pair<Int, Bitmap>?, MutableList<Video>?>) {
        values[0].let {
            if (it.first != null) {
                listener.onUpdateThumbVideo(it.first!!)
            } else {
                listener.onGetDataSuccess(it.second!!)
            }
        }
    }

    override fun onPostExecute(result: Boolean) {
        super.onPostExecute(result)
        if (result) {
            listener.onDone()
        } else {
            listener.onFail("null list video")
        }
        cancel(true)
    }

    private fun getVideos(context: Context): MutableList<Video> {
        var videos = mutableListOf<Video>()
        val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DATA, MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT,
                MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE)

        val sortOrder = MediaStore.Video.Media.DATE_ADDED + " DESC"
        // Without a cursor the list stays empty, and that empty list is still published.
        val c = context.contentResolver.query(uri, projection, null, null, sortOrder)?: return videos
        while (c.moveToNext()) {
            val id = c.getLong(ID)
            val name = c.getString(NAME)
            val data = c.getString(DATA)
            val width = c.getInt(WIDTH)
            val height = c.getInt(HEIGHT)
            val dateAdd = c.getLong(DATE_ADD)
            val duration = c.getLong(DURATION)
            val size = c.getLong(SIZE)
            try {
                val video = Video(id, name, data, width, height, dateAdd, duration/*millis*/, size)
                // Rows whose duration is zero or negative are left out.
                if (video.duration > 0) {
                    videos.add(video)
                }
            } catch (e: Exception) {
                continue
            }
        }
        c.close()
        return videos
    }

    private fun getThumbVideos(videos: List<Video>?): List<Video>? {
        // Every thumbnail is scaled to a square of this pixel size.
        val imageSize = context.resources.getDimensionPixelSize(R.dimen._35sdp)
        (videos as ArrayList<Video>).let {
            var i = 0
            for (video in it) {
                val thumb = MediaStore.Video.Thumbnails.getThumbnail(context.contentResolver,
                        video.id, MediaStore.Video.Thumbnails.MICRO_KIND, BitmapFactory.Options())
                thumb?.let {
                    var scaledThumb = Bitmap.createScaledBitmap(it, imageSize, imageSize, true)
                    // The unscaled thumbnail is recycled once the scaled copy exists.
                    thumb.recycle()
                    videos[i].thumb = scaledThumb
                    publishProgress(Pair(Pair(i, videos[i].thumb!!), null))
                }
                // The index advances for videos without a thumbnail too, so i matches the video's
                // position in the published list.
                i++
            }
        }
        return videos
    }
}
