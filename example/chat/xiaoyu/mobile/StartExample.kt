/*
 * Runs the app end to end under Robolectric and prints each reply. It builds MainActivity, then
 * uses DartSide to send channel calls as Dart would, while Robolectric's shadows act as the
 * speaker, microphone, video encoder and launcher. Each section runs only when its input file
 * exists in the input folder. Any file a section produces is written to out/ inside that folder.
 * The player sections run before dispose, which releases the player, and a feed after dispose
 * shows what is still played.
 */
package chat.xiaoyu.mobile

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import androidx.glance.appwidget.GlanceAppWidget
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Properties

/**
 * The start example (not a test): launches MainActivity under Robolectric as Android does, then
 * plays the Dart side on every channel, the device (speaker, microphone, video encoder) and the
 * launcher, on the inputs in the folder given as -Dinput, writing its outputs to out/ there.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    /**
     * Taken from the system property input, with example/input used when the property is not set;
     * a relative path resolves against the working directory.
     */
    private val input = File(System.getProperty("input") ?: "example/input")
    private val out = File(input, "out")

    /**
     * Returns the file only when it exists and prints a skip note otherwise, so each section below
     * can be guarded with ?.let.
     */
    private fun inputFile(name: String): File? {
        val file = File(input, name)
        if (!file.exists()) println("no $name in $input: skipped")
        return file.takeIf { it.exists() }
    }

    /**
     * Loads a .properties file into a map with every key and value turned to text, ready to serve
     * as channel arguments or widget data; null when the file is missing.
     */
    private fun properties(name: String) =
        inputFile(name)?.let { file -> Properties().apply { file.reader().use { load(it) } }.entries.associate { "${it.key}" to "${it.value}" } }

    @Test
    fun start() {
        // Creates out/ and any missing parents before any section writes into it.
        out.mkdirs()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = DartSide(activity.flutterEngine!!.dartExecutor.binaryMessenger)
        // Prints whatever DartSide.call returns: a value, a FlutterError or NotImplemented.
        fun show(channel: String, method: String, arguments: Any? = null) =
            println("$method -> ${dart.call(channel, method, arguments)}")

        val played = ByteArrayOutputStream()
        // The listener may run off the test thread, so played is locked here and wherever it is
        // read.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> synchronized(played) { played.write(data) } }
        inputFile("play.pcm")?.let { file ->
            show(PCM, "init", mapOf("sampleRate" to 16000, "channels" to 1))
            show(PCM, "feed", file.readBytes())
            // Waits at most ten seconds for the speaker to receive as many bytes as the file
            // holds.
            dart.waitFor { synchronized(played) { played.size() >= file.length() } }
            show(PCM, "stop", mapOf("clearBuffer" to true))
            File(out, "played.pcm").writeBytes(played.toByteArray())
            println("the speaker got ${played.size()} bytes: out/played.pcm")
        }

        inputFile("mic.pcm")?.let { file ->
            val mic = file.inputStream()
            // Every AudioRecord created from now on reads from mic. At end of file read returns
            // -1, which coerceAtLeast turns into a read of zero bytes.
            ShadowAudioRecord.setSourceProvider {
                object : ShadowAudioRecord.AudioRecordSource {
                    override fun readInByteArray(audioData: ByteArray, offset: Int, size: Int, isBlocking: Boolean) =
                        mic.read(audioData, offset, size).coerceAtLeast(0)
                }
            }
            val recorded = ByteArrayOutputStream()
            var chunks = 0
            // Collects the onRecordData calls that the plugin sends back on the same channel, and
            // counts them.
            dart.messenger.listenOnDart(PCM) { call ->
                if (call.method == "onRecordData") recorded.write(call.arguments as ByteArray).also { chunks++ }
            }
            show(PCM, "startRecorder")
            // The second start shows how a repeated start is answered.
            show(PCM, "startRecorder")
            dart.waitFor { recorded.size() >= file.length() }
            show(PCM, "stopRecorder")
            File(out, "recorded.pcm").writeBytes(recorded.toByteArray())
            println("Dart got $chunks onRecordData chunks, ${recorded.size()} bytes: out/recorded.pcm")
        }

        val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        for (enabled in listOf(false, true)) {
            show(PCM, "setSpeakerphoneOn", mapOf("enabled" to enabled))
            println("speakerphone on: ${audioManager.isSpeakerphoneOn}")
        }
        // After dispose, a 3200-byte feed shows whether the released player still plays anything;
        // the printed difference is what reached the speaker.
        show(PCM, "dispose")
        val before = played.size()
        show(PCM, "feed", ByteArray(3200))
        println("the speaker got ${played.size() - before} bytes after dispose")
        show(PCM, "unknownMethod")

        // 4 shl 20 is 4 MiB per buffer, enough for one 1080p NV12 frame of 1920 × 1080 × 3 / 2 =
        // 3,110,400 bytes.
        inputFile("frames")?.let { frames ->
            // The device's encoder: frame-size buffers (up to 1080p) that pass the YUV frames through.
            ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(4 shl 20, 4 shl 20) { i, o -> o.put(i) })
            val video = File(out, "video.mp4").path
            show(VIDEO, "encodeFramesToVideo", mapOf("frameDir" to frames.path, "outputPath" to video, "fps" to 2))
            // The encoder is removed again because ShadowMediaCodec's codec list is static and
            // would otherwise outlive this section.
            ShadowMediaCodec.clearCodecs()
        }

        // Each payment channel takes the properties map as its argument map; Alipay reads
        // orderInfo, WeChat reads appId and the order fields.
        properties("alipay.properties")?.let { show("com.xiaoyu.app/alipay", "pay", it) }
        properties("wechat.properties")?.let { show("com.xiaoyu.app/wechat", "pay", it) }

        properties("widgets.properties")?.let { values ->
            // What home_widget's saveWidgetData writes on the Dart side's behalf.
            val prefs = activity.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).edit()
            values.forEach { (key, value) -> prefs.putString(key, value) }
            prefs.commit()
            // The launcher's part: each widget provider that the manifest registers gets an update for one widget id.
            val update = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(activity.packageName)
            // Widget ids are 1, 2 and so on, in the order the package manager lists the providers.
            // Each receiver is built by reflection and given one update intent, then the tree
            // composed for its id is printed.
            activity.packageManager.queryBroadcastReceivers(update, 0).forEachIndexed { i, provider ->
                val receiver = Class.forName(provider.activityInfo.name).getDeclaredConstructor().newInstance() as BroadcastReceiver
                receiver.onReceive(activity, Intent(update).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(i + 1)))
                println("${provider.activityInfo.name}, widget ${i + 1}:\n${GlanceAppWidget.trees[i + 1]}")
            }
        }
    }

    companion object {
        const val PCM = "com.xiaoyu.app/pcm_player"
        const val VIDEO = "com.xiaoyu.app/record_video"
    }
}
