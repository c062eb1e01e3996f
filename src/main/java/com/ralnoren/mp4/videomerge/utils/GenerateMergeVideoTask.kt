package com.ralnoren.mp4.videomerge.utils

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.AsyncTask
import android.util.Log
import com.ralnoren.mp4.videomerge.data.model.MergeVideo
import com.ralnoren.mp4.videomerge.utils.MediaCodecHelper.getAndSelectAudioTrackIndex
import com.ralnoren.mp4.videomerge.utils.MediaCodecHelper.getAndSelectVideoTrackIndex
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer

/**
 * Runs on a background thread. It merges the clips into one video of width x height. When isSound
 * is set, it then muxes in the audio from each clip's trimmed range. Progress and the final path
 * go to listener.
 */
class GenerateMergeVideoTask(private var context: Context,
                             private var width:Int,
                             private var height:Int,
                             private var isSound: Boolean,
                             private var listener:Listener): AsyncTask<ArrayList<MergeVideo>,Int, String>(),DecodeEncodeVideo.Listener{

    private var totalTime = 0
    private val TIME_MMS = 1000L


    override fun doInBackground(vararg params: ArrayList<MergeVideo>?): String {
        val list = params[0]
        var pathOut = Utils.creatVideoOuput("MERGE")
        // Target aspect ratio. For example, 1280x720 gives 1.778.
        val ratio = (width.toFloat()/height.toFloat())
        list!!.forEachIndexed { index, item ->
            val video = item.getInforVideo()
            val mWidth = video.width
            val mHeight = video.height
            // For 90/270 rotation, width and height are swapped on both the list item and its
            // info, so the scale math below uses the displayed orientation.
            if (video.rotation == 90 || video.rotation == 270){
                list[index].width = mHeight
                video.width = mHeight
                list[index].height = mWidth
                video.height = mWidth
            }

            // Each clip keeps its own aspect ratio inside the target frame: one axis stays at 1
            // and the other shrinks. For a 1280x720 target (ratio 1.778), a 1920x800 clip gives
            // scaleY = 800 / (1920 / 1.778) = 0.74. Rotated clips put the factor on the other
            // axis.
            if (video.width > video.height){
                if (video.rotation == 90 || video.rotation == 270){
                    list[index].scaleY = 1f
                    list[index].scaleX = video.height / (video.width / ratio)
                }
                else{
                    list[index].scaleX = 1f
                    list[index].scaleY = video.height / (video.width / ratio)
                }

            }
            else{
                if (video.rotation == 90 || video.rotation == 270){
                    list[index].scaleX = 1f
                    list[index].scaleY = video.width / (video.height * ratio)
                }
                else{
                    list[index].scaleY = 1f
                    list[index].scaleX = video.width / (video.height * ratio)
                }
            }

            val time = video.timeEnd - video.timeStart
            // This is an expected frame count used as the progress denominator: 2500 ms at 30 fps
            // adds 75.
            totalTime += (time * video.frameRate / 1000).toInt()
        }
        
        // Passing this routes the mixer's frame progress into onProgress.
        DecodeEncodeVideo(context,list,pathOut,width,height,this).startMixVideo()

        // On success the silent merge is deleted and the audio version is returned. If muxing
        // throws, the partial audio version is deleted and the silent merge is returned instead.
        if (isSound){
            val pathVideo = Utils.creatVideoOuput("MERGE_AUDIO")
            try {
                mixAudio(pathOut,list,pathVideo)
                File(pathOut).delete()
                pathOut =  pathVideo
            }catch (_i: Exception){
                File(pathVideo).delete()
            }
        }
        return pathOut
    }

    override fun onProgressUpdate(vararg values: Int?) {
        listener.doProgress(values[0]!!)
    }

    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        this.cancel(true)
        listener.done(result!!)
    }


    /**
     * Copies the selected tracks sample by sample, without re-encoding, from startMs up to endMs
     * (both in ms). With endMs <= 0 it copies to the end of the source. The defaults copy audio
     * only. Returns output.
     */
    @SuppressLint("UseSparseArrays")
    fun trimVideo(input1: String, output: String, startMs: Int, endMs: Int, useAudio: Boolean = true, useVideo: Boolean = false): String
    {
        FileOutputStream(output).close()
        val mediaExtractor = MediaExtractor()
        mediaExtractor.setDataSource(input1)

        val trackCount = mediaExtractor.trackCount
        val mediaMuxer = MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        // Set up the tracks.
        val indexMap = HashMap<Int, Int>(trackCount)
        // The buffer must hold the largest sample of any selected track. 8192 is used when no
        // track declares a size.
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
                indexMap[i] = dstIndex
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE))
                {
                    val newSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
                    maxInputSize = if (newSize > maxInputSize) newSize else maxInputSize
                }
            }
        }

        // Set up the buffer size and starting time for extractor.
        if (maxInputSize < 0)
        {
            maxInputSize = 8192
        }
        if (startMs > 0)
        {
            // Starts at the sync sample at or before startMs, so the copy can begin a little
            // before the requested time.
            mediaExtractor.seekTo(TIME_MMS * startMs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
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
            if (bufferInfo.size < 0)
            {
                bufferInfo.size = 0
                break
            } else
            {
                bufferInfo.presentationTimeUs = mediaExtractor.sampleTime
                // The ms-to-µs product is a Long. For example, 5000 becomes 5,000,000 µs.
                if (endMs > 0 && bufferInfo.presentationTimeUs > TIME_MMS * endMs)
                {
                    break
                } else
                {
                    bufferInfo.flags = mediaExtractor.sampleFlags
                    val trackIndex = mediaExtractor.sampleTrackIndex
                    // Only selected tracks yield samples, so every sample's track has an entry
                    // here.
                    mediaMuxer.writeSampleData(indexMap[trackIndex]!!, byteBuffer, bufferInfo)
                    mediaExtractor.advance()
                }
            }
        }
        mediaMuxer.stop()
        mediaMuxer.release()
        mediaExtractor.release()
          return output
    }

    override fun onProgress(progress: Int) {
        // Percentage of the expected frame count. For example, 45 of 90 frames gives 50.
        publishProgress(((progress.toFloat()/totalTime)*100).toInt())
    }

    interface Listener {
        fun doProgress(progress: Int)
        fun done(pathOut: String)
    }

    /**
     * Writes the video track of pathin first. It then appends the audio of each clip's trimmed
     * range back to back, offsetting each part by the lengths of the clip ranges before it.
     */
    private fun mixAudio(pathin:String, videos:ArrayList<MergeVideo>, pathout: String){
        // Set up MediaExtractor to read from the source.
        var extractor = MediaExtractor()
        extractor.setDataSource(pathin)
        var extractor2 = MediaExtractor()
        // The audio is read from an audio-only copy of the clip's trimmed range.
        extractor2.setDataSource(trimVideo(videos[0].path, Utils.creatAudioOuput(""), videos[0].timeStart.toInt(), videos[0].timeEnd.toInt()))
        // Set up MediaMuxer for the destination.
        val muxer = MediaMuxer(pathout, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        // Set up the tracks.
        val videoTrackIndex = extractor.getAndSelectVideoTrackIndex()
        val audioTrackIndex = extractor2.getAndSelectAudioTrackIndex()
        var videoFormat = extractor.getTrackFormat(videoTrackIndex)
        var audioFormat = extractor2.getTrackFormat(audioTrackIndex)
        // Both tracks must be added before muxer.start().
        val videoDstIndex = muxer.addTrack(videoFormat)
        val audioDstIndex = muxer.addTrack(audioFormat)
        // Copy the samples from MediaExtractor to MediaMuxer. We will loop
        // for copying each sample and stop when we get to the end of the source
        // file.
        val maxInputSize = 1024 * 1024
        val byteBuffer = ByteBuffer.allocate(maxInputSize)
        var audioBuffer = ByteBuffer.allocate(maxInputSize)
        var videoInfo = MediaCodec.BufferInfo()
        var audioInfo = MediaCodec.BufferInfo()
        extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
        extractor2.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
        muxer.start()
        // audioDurationBeforeThisPart: used for shifting audio part by
        // previous audio parts
        var audioDurationBeforeThisPart: Long = 0

        // START WRITING
        // 👉 Part 1: video without sound
        while (true)
        {
            videoInfo.offset = 100
            videoInfo.size = extractor.readSampleData(byteBuffer, videoInfo.offset)
            // audioInfo.size is still 0 here, so this loop runs until the video source is
            // exhausted.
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
        extractor.release()
        // 👉 Completed: video without sound


        // 👉 Part 2: clip + audio
        val startMsAudio = 0
        var index = 0
        var playAgain = false
        for (video in videos){
            Log.e("DEBUG", index.toString())
            // The first clip reuses the extractor prepared above. Each later clip gets a fresh
            // audio-only trimmed copy.
            if (index > 0 ){
                extractor2.release()
                extractor2 = MediaExtractor()
                extractor2.setDataSource(trimVideo(videos[index].path, Utils.creatAudioOuput(""), videos[index].timeStart.toInt(), videos[index].timeEnd.toInt()))
                // startMsAudio is 0; the trimmed copy already begins at the clip's start.
                extractor2.seekTo(TIME_MMS * startMsAudio, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
                extractor2.getAndSelectAudioTrackIndex()
                audioBuffer = ByteBuffer.allocate(maxInputSize)
                audioInfo = MediaCodec.BufferInfo()
                playAgain = false
                // The new part starts where the previous clip's range ends in the merged video.
                audioDurationBeforeThisPart += (videos[index - 1].timeEnd - videos[index - 1].timeStart) * TIME_MMS
            }

            val bufferOffset = 100
            // Ends when the current clip's audio is exhausted.
            while (!playAgain)
            {
                audioInfo.offset = bufferOffset
                audioInfo.size = extractor2.readSampleData(audioBuffer, audioInfo.offset)
                if (audioInfo.size < 0)
                {
                    audioInfo.size = 0
                    playAgain = true
                    continue
                } else
                {
                    audioInfo.presentationTimeUs = audioDurationBeforeThisPart + extractor2.sampleTime
                    Log.e("DEBUG", (audioInfo.presentationTimeUs/1000000f).toString())
                    audioInfo.flags = extractor2.sampleFlags
                    muxer.writeSampleData(audioDstIndex, audioBuffer, audioInfo)
                    extractor2.advance()
                }
            }
            index++
        }
        // 👉 Completed: clip + audio
        // End part
        extractor2.release()

        // All is done. Release the resources.
        muxer.stop()
        muxer.release()
    }
}
