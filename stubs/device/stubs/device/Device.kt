// Device stand-in (test scope): the parts of the stand-in phone that are set up per run, and its
// gallery. install() registers the video/avc codecs (the decoder inflates a sample into an I420
// frame, the encoder deflates it) and gives the media player each file's duration. The gallery
// inserts MediaStore video rows and writes their clips. Clips are stand-in containers
// (Container.kt): 10 frames a second of one colour per clip, a little brighter each second, one
// sync frame a second, and 20 audio samples a second.
package stubs.device

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Looper
import android.provider.MediaStore
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File

object Device {
    private const val FPS = 10
    private const val BUFFER_SIZE = 1280 * 1280 * 3 / 2 + 65536

    fun install() {
        fun codec(transform: (ByteArray) -> ByteArray) = ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE) { input, output ->
            if (input.hasRemaining()) output.put(transform(ByteArray(input.remaining()).also { input.get(it) }))
        }
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, codec(Container::inflate))
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, codec(Container::deflate))
        ShadowMediaPlayer.setMediaInfoProvider { source: DataSource ->
            val container = Container.read(ReflectionHelpers.getField<String>(source, "dataSource"))
            ShadowMediaPlayer.MediaInfo((container.formats.maxOf { it.getLong(MediaFormat.KEY_DURATION) } / 1000).toInt(), 0)
        }
    }

    /** A clip of one colour, brighter by 8 each second; without audio when audio is false. */
    fun clip(width: Int, height: Int, seconds: Int, rgb: Int, audio: Boolean = true, rotation: Int = 0): Container {
        val frames = List(seconds) { second ->
            val step = 8 * second
            fun channel(shift: Int) = Math.min(255, (rgb shr shift and 255) + step) shl shift
            Container.deflate(Frames.solid(width, height, channel(16) or channel(8) or channel(0)))
        }
        val samples = mutableListOf<Sample>()
        for (i in 0 until seconds * FPS) {
            samples.add(Sample(0, i * 1000000L / FPS, if (i % FPS == 0) MediaExtractor.SAMPLE_FLAG_SYNC else 0, frames[i / FPS]))
        }
        val video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
        video.setInteger(MediaFormat.KEY_FRAME_RATE, FPS)
        video.setInteger(MediaFormat.KEY_ROTATION, rotation)
        video.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, frames.maxOf { it.size })
        val formats = mutableListOf(video)
        if (audio) {
            formats.add(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2))
            formats[1].setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 300)
            for (i in 0 until seconds * 20) {
                samples.add(Sample(1, i * 50000L, MediaExtractor.SAMPLE_FLAG_SYNC, ByteArray(300) { (i + it).toByte() }))
            }
        }
        formats.forEach { it.setLong(MediaFormat.KEY_DURATION, seconds * 1000000L) }
        return Container(formats, samples)
    }

    fun writeClip(file: File, width: Int, height: Int, seconds: Int, rgb: Int, audio: Boolean = true, rotation: Int = 0) {
        file.outputStream().use { clip(width, height, seconds, rgb, audio, rotation).write(it) }
    }

    private var added = 0L

    /** Adds a clip to the gallery a second after the previous one, and returns its path. */
    fun addToGallery(context: Context, name: String, width: Int, height: Int, seconds: Int, rgb: Int, audio: Boolean = true): String {
        val bytes = ByteArrayOutputStream().also { clip(width, height, seconds, rgb, audio).write(it) }.toByteArray()
        val values = ContentValues()
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name)
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
        values.put(MediaStore.Video.Media.WIDTH, width)
        values.put(MediaStore.Video.Media.HEIGHT, height)
        values.put(MediaStore.Video.Media.DURATION, seconds * 1000L)
        values.put(MediaStore.Video.Media.SIZE, bytes.size.toLong())
        val uri = context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)!!
        // The media provider stamps rows with the wall clock's second; the clip is taken later.
        context.contentResolver.update(uri, ContentValues().apply {
            put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000 + ++added)
        }, null, null)
        val file = File(pathOf(context.contentResolver, ContentUris.parseId(uri)))
        file.parentFile!!.mkdirs()
        file.writeBytes(bytes)
        return file.path
    }

    fun pathOf(resolver: ContentResolver, id: Long): String {
        val uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id)
        resolver.query(uri, arrayOf(MediaStore.Video.Media.DATA), null, null, null)!!.use {
            it.moveToFirst()
            return it.getString(0)
        }
    }

    /** Runs the main looper while the app's background threads work, until done() holds. */
    fun idleUntil(done: () -> Boolean) {
        for (i in 0 until 3000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("the app did not get there in time")
    }
}

/** MediaStore's video thumbnails: a 96x96 picture of the clip's first frame, new at each call. */
@Implements(MediaStore.Video.Thumbnails::class)
class DeviceVideoThumbnails {
    companion object {
        @JvmStatic
        @Implementation
        fun getThumbnail(resolver: ContentResolver, id: Long, kind: Int, options: BitmapFactory.Options?): Bitmap? {
            val frame = Frames.at(Container.read(Device.pathOf(resolver, id)), 0) ?: return null
            return Bitmap.createScaledBitmap(frame, 96, 96, true)
        }
    }
}
