// Device stand-in (test scope): the video file format of the stand-in phone. A file is its own
// simple container: the track formats, then the samples in time order, each with its track, its
// time in microseconds, its flags and its bytes. Video samples are I420 frames compressed with
// Deflater; audio samples are arbitrary bytes.
package stubs.device

import android.media.MediaFormat
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.util.zip.Deflater
import java.util.zip.Inflater

/**
 * Container.write() adds a leading magic number and a one-byte type tag before each format value,
 * and Container.read() parses the same layout back, turning a wrong magic number or a cut-off file
 * into IOException; deflate and inflate pack and unpack a frame's bytes on their own.
 */
class Sample(val track: Int, val timeUs: Long, val flags: Int, val data: ByteArray)

class Container(val formats: List<MediaFormat>, val samples: List<Sample>) {

    fun samplesOf(track: Int) = samples.filter { it.track == track }

    fun videoTrack() = formats.indexOfFirst { it.getString(MediaFormat.KEY_MIME)!!.startsWith("video/") }

    fun write(out: OutputStream) {
        val data = DataOutputStream(out.buffered())
        data.writeInt(MAGIC)
        data.writeInt(formats.size)
        for (format in formats) {
            // Keys of any other value type, such as MediaFormat's byte-buffer codec data, are not
            // written, so a format read back lacks them.
            val keys = format.keys.filter { format.getValueTypeForKey(it) in TYPES }
            data.writeInt(keys.size)
            for (key in keys) {
                data.writeUTF(key)
                when (format.getValueTypeForKey(key)) {
                    MediaFormat.TYPE_INTEGER -> { data.writeByte(0); data.writeInt(format.getInteger(key)) }
                    MediaFormat.TYPE_LONG -> { data.writeByte(1); data.writeLong(format.getLong(key)) }
                    MediaFormat.TYPE_FLOAT -> { data.writeByte(2); data.writeFloat(format.getFloat(key)) }
                    else -> { data.writeByte(3); data.writeUTF(format.getString(key)!!) }
                }
            }
        }
        data.writeInt(samples.size)
        for (sample in samples.sortedBy { it.timeUs }) {
            data.writeInt(sample.track)
            data.writeLong(sample.timeUs)
            data.writeInt(sample.flags)
            data.writeInt(sample.data.size)
            data.write(sample.data)
        }
        data.flush()
    }

    companion object {
        private const val MAGIC = 0x56434e31
        private val TYPES = setOf(MediaFormat.TYPE_INTEGER, MediaFormat.TYPE_LONG, MediaFormat.TYPE_FLOAT, MediaFormat.TYPE_STRING)

        /** Throws IOException for a file that is not such a container. */
        fun read(path: String): Container {
            DataInputStream(File(path).inputStream().buffered()).use { data ->
                try {
                    if (data.readInt() != MAGIC) throw IOException("not a video: $path")
                    val formats = List(data.readInt()) {
                        val format = MediaFormat()
                        repeat(data.readInt()) {
                            val key = data.readUTF()
                            when (data.readByte().toInt()) {
                                0 -> format.setInteger(key, data.readInt())
                                1 -> format.setLong(key, data.readLong())
                                2 -> format.setFloat(key, data.readFloat())
                                else -> format.setString(key, data.readUTF())
                            }
                        }
                        format
                    }
                    val samples = List(data.readInt()) {
                        val track = data.readInt()
                        val time = data.readLong()
                        val flags = data.readInt()
                        Sample(track, time, flags, ByteArray(data.readInt()).also { data.readFully(it) })
                    }
                    return Container(formats, samples)
                } catch (e: java.io.EOFException) {
                    throw IOException("not a video: $path")
                }
            }
        }

        fun deflate(input: ByteArray): ByteArray {
            val deflater = Deflater(Deflater.BEST_SPEED)
            deflater.setInput(input)
            deflater.finish()
            val out = java.io.ByteArrayOutputStream()
            val buffer = ByteArray(65536)
            while (!deflater.finished()) out.write(buffer, 0, deflater.deflate(buffer))
            deflater.end()
            return out.toByteArray()
        }

        fun inflate(input: ByteArray): ByteArray {
            val inflater = Inflater()
            inflater.setInput(input)
            val out = java.io.ByteArrayOutputStream()
            val buffer = ByteArray(65536)
            while (!inflater.finished()) {
                val n = inflater.inflate(buffer)
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) throw IOException("broken frame")
                out.write(buffer, 0, n)
            }
            inflater.end()
            return out.toByteArray()
        }
    }
}
