// Device stand-in (test scope): MediaMetadataRetriever of the stand-in phone. getFrameAtTime
// decodes the last video frame at or before the time (the first for an earlier time, the last past
// the end) from the stand-in container, turned by the track's rotation as a phone shows it.
// Robolectric's own shadow only returns frames registered in advance.
package stubs.device

import android.graphics.Bitmap
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaMetadataRetriever::class)
class DeviceMediaMetadataRetriever {
    private var container: Container? = null

    @Implementation
    protected fun setDataSource(path: String) {
        container = try {
            Container.read(path)
        } catch (e: Exception) {
            throw IllegalArgumentException("cannot read $path", e)
        }
    }

    @Implementation
    protected fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? {
        return Frames.at(container ?: throw IllegalStateException("no data source"), timeUs)
    }

    @Implementation
    protected fun getFrameAtTime(timeUs: Long): Bitmap? = getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)

    @Implementation
    protected fun getFrameAtTime(): Bitmap? = getFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)

    @Implementation
    protected fun release() {
    }
}

/** I420 frames and their colours (BT.601, video range). */
object Frames {
    fun size(width: Int, height: Int) = width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)

    /** One solid colour. */
    fun solid(width: Int, height: Int, rgb: Int): ByteArray {
        val r = rgb shr 16 and 255
        val g = rgb shr 8 and 255
        val b = rgb and 255
        val frame = ByteArray(size(width, height))
        frame.fill((((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte(), 0, width * height)
        val chroma = ((width + 1) / 2) * ((height + 1) / 2)
        frame.fill((((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte(), width * height, width * height + chroma)
        frame.fill((((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte(), width * height + chroma, frame.size)
        return frame
    }

    /** The ARGB colour of pixel (x, y) of an I420 frame. */
    fun pixel(frame: ByteArray, width: Int, height: Int, x: Int, y: Int): Int {
        val chromaWidth = (width + 1) / 2
        val chroma = chromaWidth * ((height + 1) / 2)
        val c = (frame[y * width + x].toInt() and 255) - 16
        val d = (frame[width * height + (y / 2) * chromaWidth + x / 2].toInt() and 255) - 128
        val e = (frame[width * height + chroma + (y / 2) * chromaWidth + x / 2].toInt() and 255) - 128
        fun clamp(v: Int) = Math.max(0, Math.min(255, v shr 8))
        return (255 shl 24) or (clamp(298 * c + 409 * e + 128) shl 16) or
                (clamp(298 * c - 100 * d - 208 * e + 128) shl 8) or clamp(298 * c + 516 * d + 128)
    }

    /** The last video frame at or before the time: the first for an earlier time, the last past the end. */
    fun at(container: Container, timeUs: Long): Bitmap? {
        val track = container.videoTrack()
        if (track < 0) return null
        val frames = container.samplesOf(track)
        val frame = frames.lastOrNull { it.timeUs <= timeUs } ?: frames.firstOrNull() ?: return null
        return toBitmap(container.formats[track], Container.inflate(frame.data))
    }

    fun toBitmap(format: MediaFormat, frame: ByteArray): Bitmap {
        val width = format.getInteger(MediaFormat.KEY_WIDTH)
        val height = format.getInteger(MediaFormat.KEY_HEIGHT)
        val rotation = if (format.containsKey(MediaFormat.KEY_ROTATION)) format.getInteger(MediaFormat.KEY_ROTATION) else 0
        val turned = rotation == 90 || rotation == 270
        val outWidth = if (turned) height else width
        val outHeight = if (turned) width else height
        val pixels = IntArray(outWidth * outHeight)
        for (y in 0 until outHeight) for (x in 0 until outWidth) {
            val (sx, sy) = when (rotation) {
                90 -> Pair(y, height - 1 - x)
                180 -> Pair(width - 1 - x, height - 1 - y)
                270 -> Pair(width - 1 - y, x)
                else -> Pair(x, y)
            }
            pixels[y * outWidth + x] = pixel(frame, width, height, sx, sy)
        }
        return Bitmap.createBitmap(pixels, outWidth, outHeight, Bitmap.Config.ARGB_8888)
    }
}
