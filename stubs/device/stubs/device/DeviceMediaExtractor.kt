// Device stand-in (test scope): MediaExtractor of the stand-in phone. It reads the stand-in
// container (Container.kt): several tracks may be selected and their samples come in time order,
// seekTo honours the sync modes, and readSampleData writes at the given offset. Robolectric's own
// shadow keeps no sample times and cannot seek.
package stubs.device

import android.media.MediaExtractor
import android.media.MediaFormat
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.nio.ByteBuffer

@Implements(MediaExtractor::class)
class DeviceMediaExtractor {
    private var container = Container(emptyList(), emptyList())
    private var tracks = listOf<List<Sample>>()
    private var positions = IntArray(0)
    private val selected = sortedSetOf<Int>()

    @Implementation
    protected fun setDataSource(path: String) {
        container = Container.read(path)
        tracks = container.formats.indices.map { container.samplesOf(it) }
        positions = IntArray(tracks.size)
    }

    @Implementation
    protected fun getTrackCount() = container.formats.size

    @Implementation
    protected fun getTrackFormat(index: Int) = MediaFormat(container.formats[index])

    @Implementation
    protected fun selectTrack(index: Int) {
        if (index !in tracks.indices) throw IllegalArgumentException("no track $index")
        selected.add(index)
    }

    @Implementation
    protected fun unselectTrack(index: Int) {
        selected.remove(index)
    }

    @Implementation
    protected fun seekTo(timeUs: Long, mode: Int) {
        for (track in selected) {
            val samples = tracks[track]
            // A track that marks no sync sample has every sample as one, like an MP4 without stss.
            val syncs = samples.indices.filter { samples[it].flags and MediaExtractor.SAMPLE_FLAG_SYNC != 0 }
                    .ifEmpty { samples.indices.toList() }
            val before = syncs.lastOrNull { samples[it].timeUs <= timeUs } ?: syncs.firstOrNull()
            val after = syncs.firstOrNull { samples[it].timeUs >= timeUs } ?: syncs.lastOrNull()
            positions[track] = when {
                before == null || after == null -> samples.size
                mode == MediaExtractor.SEEK_TO_PREVIOUS_SYNC -> before
                mode == MediaExtractor.SEEK_TO_NEXT_SYNC -> after
                timeUs - samples[before].timeUs <= samples[after].timeUs - timeUs -> before
                else -> after
            }
        }
    }

    /** The selected track whose next sample comes first, or -1 at the end. */
    @Implementation
    protected fun getSampleTrackIndex(): Int =
            selected.filter { positions[it] < tracks[it].size }
                    .minByOrNull { tracks[it][positions[it]].timeUs } ?: -1

    private fun current(): Sample? = getSampleTrackIndex().let { if (it < 0) null else tracks[it][positions[it]] }

    @Implementation
    protected fun getSampleTime() = current()?.timeUs ?: -1L

    @Implementation
    protected fun getSampleFlags() = current()?.flags ?: -1

    @Implementation
    protected fun getSampleSize() = current()?.data?.size?.toLong() ?: -1L

    @Implementation
    protected fun advance(): Boolean {
        val track = getSampleTrackIndex()
        if (track < 0) return false
        positions[track]++
        return true
    }

    @Implementation
    protected fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
        val sample = current() ?: return -1
        if (offset + sample.data.size > buffer.capacity()) throw IllegalArgumentException("buffer too small")
        buffer.clear()
        buffer.position(offset)
        buffer.put(sample.data)
        buffer.limit(offset + sample.data.size)
        buffer.position(offset)
        return sample.data.size
    }
}
