// Device stand-in (test scope): MediaMuxer of the stand-in phone. It records the tracks and the
// samples written, and on stop() writes the stand-in container (Container.kt) as an MP4 writer
// would: times start at the earliest sample, and each track records its duration and its largest
// sample. Robolectric's own shadow writes raw bytes that nothing can read back.
package stubs.device

import android.media.MediaCodec
import android.media.MediaFormat
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer

@Implements(android.media.MediaMuxer::class)
class DeviceMediaMuxer {
    private lateinit var path: String
    private val formats = mutableListOf<MediaFormat>()
    private val samples = mutableListOf<Sample>()
    private var started = false

    @Implementation
    protected fun __constructor__(path: String, format: Int) {
        this.path = path
        FileOutputStream(path).close()
    }

    @Implementation
    protected fun addTrack(format: MediaFormat): Int {
        check(!started) { "addTrack after start" }
        formats.add(MediaFormat(format))
        return formats.size - 1
    }

    @Implementation
    protected fun start() {
        check(formats.isNotEmpty()) { "Failed to start the muxer: no track" }
        started = true
    }

    @Implementation
    protected fun writeSampleData(track: Int, buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        check(started) { "writeSampleData before start" }
        require(track in formats.indices && info.offset >= 0 && info.size >= 0 && info.presentationTimeUs >= 0) { "bad sample" }
        val data = ByteArray(info.size)
        for (i in 0 until info.size) data[i] = buffer.get(info.offset + i)
        samples.add(Sample(track, info.presentationTimeUs, info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME, data))
    }

    @Implementation
    protected fun stop() {
        check(started) { "stop before start" }
        started = false
        val first = samples.minOfOrNull { it.timeUs } ?: 0L
        val rebased = samples.map { Sample(it.track, it.timeUs - first, it.flags, it.data) }
        for ((track, format) in formats.withIndex()) {
            val trackSamples = rebased.filter { it.track == track }
            val times = trackSamples.map { it.timeUs }.sorted()
            val last = times.lastOrNull() ?: 0L
            format.setLong(MediaFormat.KEY_DURATION, last + if (times.size > 1) last - times[times.size - 2] else 0L)
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, trackSamples.maxOfOrNull { it.data.size } ?: 0)
        }
        File(path).outputStream().use { Container(formats, rebased).write(it) }
    }

    @Implementation
    protected fun release() {
    }
}
