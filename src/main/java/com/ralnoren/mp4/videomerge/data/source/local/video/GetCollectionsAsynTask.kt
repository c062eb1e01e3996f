/*
 * Scans the app's video folder in the background and builds a list of the files that hold an AVC
 * video track, with size, duration and a middle-frame thumbnail, newest first. The result is
 * handed to the callback on completion: a non-empty list goes to onGetDataSuccess and anything
 * else to onFail.
 */
package com.ralnoren.mp4.videomerge.data.source.local.video

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.os.AsyncTask

import com.ralnoren.mp4.videomerge.data.model.Video
import com.ralnoren.mp4.videomerge.data.source.VideoDataSource
import com.ralnoren.mp4.videomerge.utils.Constraint

import java.io.File
import java.util.Collections
import java.util.Comparator

class GetCollectionsAsynTask(private var context: Context, var listener: VideoDataSource.Callback<MutableList<Video>>)
    : AsyncTask<Void, Void, MutableList<Video>?>(){

    override fun doInBackground(vararg params: Void?): MutableList<Video>? {
        return getVideos()
    }

    override fun onPostExecute(result: MutableList<Video>?) {
        super.onPostExecute(result)
        // A missing folder, an empty folder or a folder with no readable AVC files all end here as
        // failure.
        if (null != result && result.size > 0) {
            listener.onGetDataSuccess(result)
        } else {
            listener.onFail("list video empty")
        }
        cancel(true)
    }

    private fun getVideos(): MutableList<Video>? {
        val videos: MutableList<Video> = mutableListOf()
        val folder = File(Constraint.PATH_VIDEO)
        // listFiles gives null when the path is not a readable directory, which is treated like an
        // empty folder.
        val videoList = folder.listFiles()
        if (videoList == null || videoList.isEmpty()) return null
        videoList.forEach {
            val extractor = MediaExtractor()
            try {
                extractor.setDataSource(it.absolutePath)
                val numTracks = extractor.trackCount
                for (i in 0 until numTracks) {
                    val format = extractor.getTrackFormat(i)
                    val mime = format.getString(MediaFormat.KEY_MIME)
                    if (mime.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                        val width = format.getInteger(MediaFormat.KEY_WIDTH)
                        val height = format.getInteger(MediaFormat.KEY_HEIGHT)
                        // The format stores duration in microseconds, so dividing by 1000 gives
                        // milliseconds: 5,000,000 becomes 5000.
                        val duration = format.getLong(MediaFormat.KEY_DURATION) / 1000 //millis
                        val retriever = MediaMetadataRetriever()
                        retriever.setDataSource(it.absolutePath)
                        // The frame in the middle: duration is in ms and the time in µs.
                        val thumb = retriever.getFrameAtTime(duration * 500)
                        retriever.release()

                        it.let { file ->
                            val size = file.length() / 1024 * 1000
                            videos.add(Video(id = 0L, name = file.name, path = it.absolutePath, width = width,
                                    height =height, date = file.lastModified(), size = size,
                                    duration = duration, thumb = thumb))
                        }

                    }
                }
            } catch (e: Exception) {
                // unreadable files are skipped
            }
            // Runs after the try block whether or not reading the file threw an Exception, so each
            // extractor is released.
            extractor.release()
        }

        // Orders by last-modified time, largest first, so the newest file comes first.
        Collections.sort(videos, object: Comparator<Video> {
            override fun compare(o1: Video, o2: Video): Int {
                return o2.date.compareTo(o1.date)
            }

            override fun equals(other: Any?): Boolean {
                return false
            }
        })
        return videos
    }
}
