/*
 * Tests the pcm_player and record_video channels of a real MainActivity through DartSide, with
 * Robolectric shadows as the speaker, microphone and encoder. Each test instance builds its own
 * activity and registers one AudioTrack listener. The shadows' listeners, audio sources and codecs
 * are static, so tearDown clears all three after every test. Played audio is compared byte for
 * byte, and recorded audio as a list of chunks.
 */
package chat.xiaoyu.mobile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.media.AudioManager
import android.media.AudioRecord
import chat.xiaoyu.mobile.DartSide.FlutterError
import chat.xiaoyu.mobile.DartSide.NotImplemented
import chat.xiaoyu.mobile.StartExample.Companion.PCM
import chat.xiaoyu.mobile.StartExample.Companion.VIDEO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.ConcurrentHashMap

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * JUnit creates a new instance for each test, so each test gets its own activity and engine.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = DartSide(activity.flutterEngine!!.dartExecutor.binaryMessenger)
    private val played = ByteArrayOutputStream()
    /**
     * The listener may run off the test thread, so played is locked on every write and read.
     */
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> synchronized(played) { played.write(data) } }

    init {
        ShadowAudioTrack.addAudioDataListener(listener)
    }

    @After
    fun tearDown() {
        ShadowAudioTrack.removeAudioDataListener(listener)
        ShadowAudioRecord.clearSource()
        ShadowMediaCodec.clearCodecs()
    }

    private fun playedSize() = synchronized(played) { played.size() }

    /** Feeds [bytes] and gives the player thread time to write them. */
    private fun feed(bytes: ByteArray) {
        assertEquals(null, dart.call(PCM, "feed", bytes))
        // before is read after the reply. When the plugin drops a feed, the wait runs its full ten
        // seconds without failing, and the caller's asserts decide the outcome.
        val before = playedSize()
        dart.waitFor { playedSize() >= before + bytes.size }
    }

    @Test
    fun playsFedBytesAndStopDropsLaterFeeds() {
        assertEquals(null, dart.call(PCM, "init", mapOf("sampleRate" to 16000, "channels" to 1)))
        // Bytes 0 to 127, then -128 upward, repeating, so that both order and completeness show in
        // contentEquals.
        val pcm = ByteArray(3200) { it.toByte() }
        feed(pcm)
        assertTrue(pcm.contentEquals(played.toByteArray()))

        assertEquals(null, dart.call(PCM, "stop", mapOf("clearBuffer" to true)))
        // After a clearing stop this feed must not reach the speaker, so the count stays at 3200.
        feed(ByteArray(640))
        assertEquals(pcm.size, playedSize())
    }

    @Test
    fun stopWithoutClearingKeepsPlaying() {
        // Stereo init. A stop without clearing leaves the player accepting feeds, so all 640 bytes
        // arrive.
        dart.call(PCM, "init", mapOf("sampleRate" to 16000, "channels" to 2))
        dart.call(PCM, "stop", mapOf("clearBuffer" to false))
        feed(ByteArray(640))
        assertEquals(640, playedSize())
    }

    @Test
    fun recordsMicrophoneInChunksAndIgnoresARepeatedStart() {
        // 5760 bytes whose value changes every seventh byte, so a lost, repeated or reordered span
        // would change the joined chunks.
        val mic = ByteArray(3 * 1920) { (it / 7).toByte() }.inputStream()
        // The provider is called for each AudioRecord created, so this set counts recorders. It is
        // a concurrent set because the provider may be called off the test thread.
        val recorders = ConcurrentHashMap.newKeySet<AudioRecord>()
        ShadowAudioRecord.setSourceProvider { recorder ->
            recorders += recorder
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(audioData: ByteArray, offset: Int, size: Int, isBlocking: Boolean) =
                    mic.read(audioData, offset, size).coerceAtLeast(0)
            }
        }
        val chunks = mutableListOf<ByteArray>()
        dart.messenger.listenOnDart(PCM) { if (it.method == "onRecordData") chunks += it.arguments as ByteArray }

        assertEquals(null, dart.call(PCM, "startRecorder"))
        // The second start must also reply null and must not create a second recorder:
        // recorders.size stays 1.
        assertEquals(null, dart.call(PCM, "startRecorder"))
        dart.waitFor { chunks.size == 3 }
        assertEquals(null, dart.call(PCM, "stopRecorder"))

        assertEquals(1, recorders.size)
        // The 5760 bytes must come back as exactly three 1920-byte chunks that join to the
        // original bytes.
        assertEquals(listOf(1920, 1920, 1920), chunks.map { it.size })
        assertTrue(ByteArray(3 * 1920) { (it / 7).toByte() }.contentEquals(chunks.reduce(ByteArray::plus)))
    }

    @Test
    fun switchesTheSpeakerphone() {
        val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        dart.call(PCM, "setSpeakerphoneOn", mapOf("enabled" to true))
        assertTrue(audioManager.isSpeakerphoneOn)
        dart.call(PCM, "setSpeakerphoneOn", mapOf("enabled" to false))
        assertFalse(audioManager.isSpeakerphoneOn)
    }

    @Test
    fun disposeRepliesOnceAndReleasesThePlayer() {
        dart.call(PCM, "init", mapOf("sampleRate" to 16000, "channels" to 1))
        // Both the player and the recorder are live when dispose runs.
        dart.call(PCM, "startRecorder")
        // DartSide.call fails unless exactly one reply arrives.
        assertEquals(null, dart.call(PCM, "dispose"))
        feed(ByteArray(640))
        // No byte reaches the speaker after dispose, so feed waits its full ten seconds here.
        assertEquals(0, playedSize())
    }

    @Test
    fun unknownMethodsAreNotImplemented() {
        assertEquals(NotImplemented, dart.call(PCM, "unknown"))
        assertEquals(NotImplemented, dart.call(VIDEO, "unknown"))
    }

    private fun frame(color: Int, name: String) {
        // A 4 × 2 PNG of one color; its sides are already even, so the encoder keeps its size.
        val bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        File(folder.root, name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun encodesFramesInNameOrder() {
        // 12-byte buffers fit one 4 × 2 NV12 frame, and the pass-through encoder copies each frame
        // unchanged, so the test expects the file to hold just the raw frames.
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(12, 12) { i, o -> o.put(i) })
        frame(Color.WHITE, "b.png")
        // Written out of order: a.png, the red one, must still come first, because frames are
        // taken by name.
        frame(Color.RED, "a.png")
        val output = File(folder.newFolder(), "video.mp4").path

        val reply = dart.call(VIDEO, "encodeFramesToVideo", mapOf("frameDir" to folder.root.path, "outputPath" to output, "fps" to 2))

        assertEquals(output, reply)
        // 4x2 NV12 frames: 8 luma bytes, then 4 chroma bytes. BT.601 gives red luma 82, white 235.
        val video = File(output).readBytes()
        // Two frames of 12 bytes each.
        assertEquals(24, video.size)
        assertEquals(listOf(82, 235), listOf(video[0], video[12]).map { it.toInt() and 0xFF })
    }

    @Test
    fun encodeErrors() {
        val output = File(folder.root, "video.mp4").path
        // Without frameDir the call fails with INVALID_ARGS; with an empty folder there is no
        // frame to encode, and the reply is ENCODE_FAILED.
        assertEquals("INVALID_ARGS", (dart.call(VIDEO, "encodeFramesToVideo", mapOf("outputPath" to output)) as FlutterError).code)
        val noFrames = mapOf("frameDir" to folder.newFolder().path, "outputPath" to output)
        assertEquals("ENCODE_FAILED", (dart.call(VIDEO, "encodeFramesToVideo", noFrames) as FlutterError).code)
    }
}
