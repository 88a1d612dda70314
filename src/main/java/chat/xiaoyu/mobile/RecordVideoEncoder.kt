/*
 * Turns a folder of still images into an H.264 MP4. Images are decoded lazily in file-name order,
 * scaled to one even size, converted by toNv12 and fed to a MediaCodec encoder, whose output a
 * MediaMuxer writes. The muxer track is added only when the encoder reports its output format. The
 * loop runs until the encoder emits its end-of-stream buffer, and the codec and muxer are released
 * whether or not encoding succeeds.
 */
package chat.xiaoyu.mobile

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File

/* 录屏帧序列编码为 MP4（H.264） */
object RecordVideoEncoder {
    /**
     * Each dequeue waits at most 10,000 µs (10 ms) before the loop turns to the other side of the
     * codec.
     */
    private const val TIMEOUT_US = 10_000L

    /**
     * Encodes the image files in [frameDir], in name order, at [fps] into an MP4 at [outputPath].
     * The first decodable frame sets the size. Returns [outputPath], or null when there is no frame.
     */
    fun encodeFramesToVideo(frameDir: String, outputPath: String, fps: Int): String? {
        // listFiles returns null when frameDir is missing or not a directory, and the method then
        // returns null. The sequence is lazy, so an image is decoded only when pulled, and files
        // BitmapFactory cannot decode drop out.
        val frames =
            (File(frameDir).listFiles() ?: return null)
                .filter { it.isFile }
                .sortedBy { it.name }
                .asSequence()
                .mapNotNull { BitmapFactory.decodeFile(it.path) }
        // firstOrNull decodes only the first image. The iterator below restarts the sequence, so
        // that image is decoded again and becomes the first encoded frame.
        val first = frames.firstOrNull() ?: return null
        // YUV 4:2:0 halves the chroma in both directions, so the size is kept even.
        val width = first.width / 2 * 2
        // For example, a 5 × 3 first image gives a 4 × 2 video, and every later frame is scaled to
        // that size whatever its own.
        val height = first.height / 2 * 2

        val format =
            MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
                setInteger(
                    MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
                )
                // Two bits per pixel per frame: 1280 × 720 at 30 fps gives 55,296,000 bit/s.
                setInteger(MediaFormat.KEY_BIT_RATE, width * height * fps * 2)
                setInteger(MediaFormat.KEY_FRAME_RATE, fps)
                // One key frame every second.
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            }
        val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        val muxer = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            val info = MediaCodec.BufferInfo()
            var track = -1
            // fps must be positive, because every timestamp divides by it.
            var frameIndex = 0L
            val pending = frames.iterator()
            var inputDone = false
            while (true) {
                if (!inputDone) {
                    // A negative index means no input buffer came free within the timeout; the
                    // loop then drains output and tries again.
                    val index = codec.dequeueInputBuffer(TIMEOUT_US)
                    if (index >= 0) {
                        val buffer = codec.getInputBuffer(index)!!
                        buffer.clear()
                        // Frame n is stamped n × 1,000,000 / fps µs, so at 2 fps the frames fall
                        // at 0, 500,000 and 1,000,000 µs.
                        if (pending.hasNext()) {
                            val yuv = toNv12(Bitmap.createScaledBitmap(pending.next(), width, height, true))
                            buffer.put(yuv)
                            // Each frame lasts 1/fps s.
                            codec.queueInputBuffer(index, 0, yuv.size, frameIndex++ * 1_000_000L / fps, 0)
                        } else {
                            // Once the images run out, an empty buffer flagged end of stream tells
                            // the encoder to flush, and no more input is offered.
                            codec.queueInputBuffer(
                                index, 0, 0, frameIndex * 1_000_000L / fps, MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                            )
                            inputDone = true
                        }
                    }
                }
                val out = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                // The muxer can start only after its track is added from the encoder's actual
                // output format, and samples are written only after that.
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(codec.outputFormat)
                    muxer.start()
                } else if (out >= 0) {
                    // Codec-config buffers are skipped because the muxer takes that data from the
                    // format passed to addTrack. Any buffer that arrives before the track exists
                    // is released unwritten.
                    val isConfig = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                    if (info.size > 0 && !isConfig && track >= 0) {
                        val data = codec.getOutputBuffer(out)!!
                        data.position(info.offset)
                        data.limit(info.offset + info.size)
                        muxer.writeSampleData(track, data, info)
                    }
                    codec.releaseOutputBuffer(out, false)
                    // The loop ends only here, on the output buffer flagged end of stream; other
                    // negative results, such as try-again-later, simply loop.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            }
            // stop runs only on the success path; after an exception the finally block still
            // releases both objects.
            muxer.stop()
        } finally {
            codec.release()
            muxer.release()
        }
        return outputPath
    }

    /** ARGB to NV12 (Y plane, then interleaved U and V at quarter size) with BT.601 studio swing. */
    private fun toNv12(bitmap: Bitmap): ByteArray {
        val w = bitmap.width
        val h = bitmap.height
        val argb = IntArray(w * h)
        bitmap.getPixels(argb, 0, w, 0, 0, w, h)
        // The array holds w × h luma bytes followed by w × h / 2 chroma bytes: for 4 × 2 that is 8
        // + 4 = 12. w and h must be even, which the caller ensures.
        val yuv = ByteArray(w * h * 3 / 2)
        var uv = w * h
        for (j in 0 until h) {
            for (i in 0 until w) {
                val p = argb[j * w + i]
                val r = p shr 16 and 0xFF
                val g = p shr 8 and 0xFF
                val b = p and 0xFF
                yuv[j * w + i] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte()
                // Chroma is taken from the top-left pixel of each 2 × 2 block, not averaged, and
                // is written U then V. For pure red, Y = ((66·255 + 128) >> 8) + 16 = 82, U = 90
                // and V = 240; shr floors negative sums.
                if (j % 2 == 0 && i % 2 == 0) {
                    yuv[uv++] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
                    yuv[uv++] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
                }
            }
        }
        return yuv
    }
}
