package chat.xiaoyu.mobile

import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf
import java.util.Collections

/** The Dart side's part, for the start example and the tests: calls a channel and waits for its reply. */
class DartSide(val messenger: BinaryMessenger) {
    data class FlutterError(val code: String, val message: String?)

    object NotImplemented {
        override fun toString() = "notImplemented"
    }

    /** Calls [method] on [channel] and returns its one reply: a value, a [FlutterError] or [NotImplemented]. */
    fun call(channel: String, method: String, arguments: Any? = null): Any? {
        val answers = Collections.synchronizedList(ArrayList<Any?>())
        messenger.callFromDart(
            channel, method, arguments,
            object : MethodChannel.Result {
                override fun success(result: Any?) {
                    answers += result
                }

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    answers += FlutterError(errorCode, errorMessage)
                }

                override fun notImplemented() {
                    answers += NotImplemented
                }
            },
        )
        waitFor { answers.isNotEmpty() }
        return answers.single()
    }

    /** Runs the main looper until [done] holds, for at most ten seconds. */
    fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        val mainLooper = shadowOf(Looper.getMainLooper())
        mainLooper.idle()
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(5)
            mainLooper.idle()
        }
    }
}
