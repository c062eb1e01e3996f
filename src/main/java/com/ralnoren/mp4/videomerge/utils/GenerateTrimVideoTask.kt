/*
 * Produces a trimmed copy of one source video on a background thread and passes the output path to
 * a Listener. On API 22 exactly, the range is re-encoded through DecodeEncodeVideo, then mixAudio
 * muxes that file's video with the source's audio for the same range into a second file, and the
 * first file is deleted. On every other API level, trimVideo copies the encoded audio and video
 * samples of the range from MediaExtractor to MediaMuxer without decoding. Encoder progress is
 * reported as 0, and onPostExecute hands the final path to Listener.done on the main thread.
 */
package com.ralnoren.mp4.videomerge.utils

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.AsyncTask
import android.os.Build
import android.util.Log
import com.ralnoren.mp4.videomerge.data.model.MergeVideo
import com.ralnoren.mp4.videomerge.utils.MediaCodecHelper.getAndSelectAudioTrackIndex
import com.ralnoren.mp4.videomerge.utils.MediaCodecHelper.getAndSelectVideoTrackIndex
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer

/**
 * timeStart and timeEnd are in milliseconds; width and height are read only in the API 22 branch
 * of doInBackground.
 */
class GenerateTrimVideoTask(private var context: Context,
                            private var pathVideo: String,
                            private var timeStart: Int,
                            private var timeEnd: Int,
                            private var listener: Listener,
                            private var width:Int = 0,
                            private var height:Int = 0): AsyncTask<Void, Int, String>(), DecodeEncodeVideo.Listener {
    /**
     * Multiplier from milliseconds to the microseconds used by MediaExtractor and BufferInfo; as a
     * Long it keeps products out of Int range, so 1500 ms becomes 1,500,000 µs.
     */
    private val TIME_MMS = 1000L
    override fun doInBackground(vararg params: Void?): String {
        var pathOut = Utils.creatVideoOuput("TRIM")
        // Only API 22 takes the decode and re-encode route; every other level copies both tracks
        // without decoding.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1){
            // Height of a 640-pixel-wide frame with the same aspect ratio; for example, 1280×720
            // gives 640×360.
            val  h = ((height * 640).toFloat()/width.toFloat()).toInt()
            val video = MergeVideo(pathVideo,timeEnd.toLong(), timeEnd.toLong(),timeStart.toLong(),640,h)
            video.scaleX = 1f
            video.scaleY = 1f

            val list = ArrayList<MergeVideo>()
            list.add(video)
            // pathOut must hold a finished video track when this returns, because mixAudio reads
            // it next.
            DecodeEncodeVideo(context,list,pathOut,width,height,this).startMixVideo()
            val pathAudio = Utils.creatVideoOuput("TRIM")
            // Output goes to a second path because mixAudio still reads pathOut; pathOut is
            // deleted only after mixAudio finishes.
            mixAudio(pathOut,list,pathAudio)
            File(pathOut).delete()
            pathOut = pathAudio
        }
        else
            trimVideo(pathVideo,pathOut,timeStart, timeEnd,true,true)

        return pathOut
    }

    override fun onProgressUpdate(vararg values: Int?) {
        // Only the first published value is forwarded; with this class's onProgress it is always
        // 0.
        listener.doProgress(values[0]!!)
    }

    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        // The task has already finished, so cancel(true) does not stop delivery; done receives the
        // path from doInBackground, which is never null.
        this.cancel(true)
        listener.done(result!!)
    }


    /**
     * Copies the encoded samples of the selected tracks from startMs to endMs of input1 into an
     * MPEG-4 file, without decoding. Timestamps keep their source values, so with startMs 2000 the
     * first sample is written near 2,000,000 µs, not 0. An endMs of 0 or less copies to the end of
     * the file.
     */
    @SuppressLint("UseSparseArrays")
    fun trimVideo(input1: String, output: String, startMs: Int, endMs: Int, useAudio: Boolean, useVideo: Boolean)
    {
        // Creates the output file, or empties an existing one, before the muxer opens it.
        FileOutputStream(output).close()
        val mediaExtractor = MediaExtractor()
        mediaExtractor.setDataSource(input1)

        val trackCount = mediaExtractor.trackCount
        val mediaMuxer = MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        // Set up the tracks.
        val indexMap = HashMap<Int, Int>(trackCount)
        var maxInputSize = -1
        for (i in 0 until trackCount)
        {
            val format = mediaExtractor.getTrackFormat(i)
            val type = format.getString(MediaFormat.KEY_MIME)
            var selected = false
            if (type.startsWith("audio/"))
            {
                if (useAudio)
                {
                    selected = true
                }
            } else if (type.startsWith("video/"))
            {
                if (useVideo)
                {
                    selected = true
                }
            }
            if (selected)
            {
                mediaExtractor.selectTrack(i)
                val dstIndex = mediaMuxer.addTrack(format)
                // Maps each source track index to its muxer track; the copy loop looks samples up
                // by this key, and only selected tracks yield samples.
                indexMap[i] = dstIndex
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE))
                {
                    val newSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
                    // The single buffer must fit the largest sample of any selected track, so the
                    // maximum is kept.
                    maxInputSize = if (newSize > maxInputSize) newSize else maxInputSize
                }
            }
        }

        // Set up the buffer size and starting time for extractor.
        if (maxInputSize < 0)
        {
            // Fallback used when no selected track declares a maximum input size.
            maxInputSize = 8192
        }
        if (startMs > 0)
        {
            // Moves to the sync sample nearest the target, which can fall before or after startMs.
            mediaExtractor.seekTo(TIME_MMS * startMs, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
        }
        val byteBuffer = ByteBuffer.allocate(maxInputSize)
        val bufferInfo = MediaCodec.BufferInfo()

        // Copy the samples from MediaExtractor to MediaMuxer. We will loop
        // for copying each sample and stop when we get to the end of the source
        // file or exceed the end time of the trimming.

        mediaMuxer.start()
        while (true)
        {
            bufferInfo.offset = 0
            bufferInfo.size = mediaExtractor.readSampleData(byteBuffer, 0)
            // A negative size means no samples are left.
            if (bufferInfo.size < 0)
            {
                bufferInfo.size = 0
                break
            } else
            {
                bufferInfo.presentationTimeUs = mediaExtractor.sampleTime
                // Samples from all selected tracks come interleaved, so the first one past endMs
                // ends the copy for every track.
                if (endMs > 0 && bufferInfo.presentationTimeUs > TIME_MMS * endMs)
                {
                    break
                } else
                {
                    bufferInfo.flags = mediaExtractor.sampleFlags
                    val trackIndex = mediaExtractor.sampleTrackIndex
                    mediaMuxer.writeSampleData(indexMap[trackIndex]!!, byteBuffer, bufferInfo)
                    mediaExtractor.advance()
                }
            }
        }
        // stop finalizes the MPEG-4 file; the extractor is released only after the muxer.
        mediaMuxer.stop()
        mediaMuxer.release()
        mediaExtractor.release()

    }

    override fun onProgress(progress: Int) {
        // Encoder progress is ignored, and 0 is always published.
        publishProgress(0)
    }

    interface Listener {
        fun doProgress(progress: Int)
        fun done(pathOut: String)
    }

    /**
     * Builds pathout from the video track of pathin, followed by the audio of each clip's
     * timeStart to timeEnd range, read directly from that clip's source file. The audio timestamps
     * of each part are shifted by the last timestamp written for the part before it, so the parts
     * follow one another.
     */
    private fun mixAudio(pathin:String, videos:ArrayList<MergeVideo>, pathout: String){
        // Set up MediaExtractor to read from the source.
        var extractor = MediaExtractor()
        extractor.setDataSource(pathin)
        var extractor2 = MediaExtractor()
        // Audio comes from the original source, not from pathin, so the clip's range is found with
        // a seek.
        extractor2.setDataSource(videos[0].path)
        // Set up MediaMuxer for the destination.
        val muxer = MediaMuxer(pathout, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        // Set up the tracks.
        val videoTrackIndex = extractor.getAndSelectVideoTrackIndex()
        // The audio track is selected before the seek below, so the extractor positions that
        // track.
        val audioTrackIndex = extractor2.getAndSelectAudioTrackIndex()
        var videoFormat = extractor.getTrackFormat(videoTrackIndex)
        var audioFormat = extractor2.getTrackFormat(audioTrackIndex)
        val videoDstIndex = muxer.addTrack(videoFormat)
        val audioDstIndex = muxer.addTrack(audioFormat)
        // Copy the samples from MediaExtractor to MediaMuxer. We will loop
        // for copying each sample and stop when we get to the end of the source
        // file or exceed the end time of the trimming.
        val maxInputSize = 1024 * 1024
        val byteBuffer = ByteBuffer.allocate(maxInputSize)
        var audioBuffer = ByteBuffer.allocate(maxInputSize)
        var videoInfo = MediaCodec.BufferInfo()
        var audioInfo = MediaCodec.BufferInfo()
        extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
        // Milliseconds become microseconds here; a timeStart of 2000 seeks near 2,000,000 µs.
        extractor2.seekTo(videos[0].timeStart * TIME_MMS, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
        muxer.start()
        // audioDurationBeforeThisPart: used for shifting audio part by
        // previous audio parts
        var audioDurationBeforeThisPart: Long = 0

        // START WRITING
        // 👉 Part 1: video without sound
        while (true)
        {
            // Samples are read into the buffer from position 100, and the same offset tells the
            // muxer where the sample starts.
            videoInfo.offset = 100
            videoInfo.size = extractor.readSampleData(byteBuffer, videoInfo.offset)
            // audioInfo.size is still 0 at this point, so only the end of the video stream stops
            // this loop.
            if (videoInfo.size >= 0 && audioInfo.size >= 0)
            {
                videoInfo.presentationTimeUs = extractor.sampleTime
                videoInfo.flags = extractor.sampleFlags
                muxer.writeSampleData(videoDstIndex, byteBuffer, videoInfo)
                extractor.advance()
            } else
            {
                videoInfo.size = 0
                break
            }
        }
        // 👉 Completed: video without sound


        // 👉 Part 2: clip + audio
        var index = 0
        // Timestamp of the last audio sample written, which becomes the offset of the next part.
        var last = 0L
        var playAgain = false
        for (video in videos){
            Log.e("DEBUG", index.toString())
            // Each clip after the first gets a fresh extractor, buffer and BufferInfo, and the
            // loop flag is reset.
            if (index > 0 ){
                extractor2.release()
                extractor2 = MediaExtractor()
                extractor2.setDataSource(videos[index].path)
                extractor2.getAndSelectAudioTrackIndex()
                extractor2.seekTo(videos[index].timeStart * TIME_MMS, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
                audioBuffer = ByteBuffer.allocate(maxInputSize)
                audioInfo = MediaCodec.BufferInfo()
                playAgain = false
            }

            val bufferOffset = 100
            while (!playAgain)
            {
                audioInfo.offset = bufferOffset
                audioInfo.size = extractor2.readSampleData(audioBuffer, audioInfo.offset)

                // Reaching the end of the source's audio also ends the part, but it leaves the
                // offset for the next part unchanged.
                if (audioInfo.size < 0)
                {
                    audioInfo.size = 0
                    playAgain = true
                    continue
                } else
                {
                    // With timeEnd 5000, the first sample after 5,000,000 µs ends this part, and
                    // the next part starts at the last timestamp written.
                    if (extractor2.sampleTime > videos[index].timeEnd * TIME_MMS){
                        audioDurationBeforeThisPart = last
                        break
                    }
                    else
                    {
                        // sampleTime is absolute in the source file, so timeStart is taken off. With
                        // timeStart 2000 and no earlier parts, the first sample is written near 0,
                        // where the video starts.
                        audioInfo.presentationTimeUs = audioDurationBeforeThisPart + extractor2.sampleTime - videos[index].timeStart * TIME_MMS
                        Log.e("DEBUG", (audioInfo.presentationTimeUs/1000000f).toString())
                        last = audioInfo.presentationTimeUs
                        audioInfo.flags = extractor2.sampleFlags
                        muxer.writeSampleData(audioDstIndex, audioBuffer, audioInfo)
                        extractor2.advance()
                    }
                }
            }
            index++
        }
        // 👉 Completed: clip + audio
        // End part
        extractor2.release()

        // All is done. Release the resources.
        extractor.release()
        // The muxer is stopped only after both tracks are fully written, which finalizes the file.
        muxer.stop()
        muxer.release()
    }
}
