/*
 * Bridges the com.xiaoyu.app/alipay channel to the Alipay SDK. Attaching to the engine installs
 * the call handler, and attaching to an activity supplies the Activity that PayTask is built with.
 * Each pay call runs on a new thread and posts its single reply back through a main-looper
 * handler. The channel and activity fields are cleared again when the engine or activity detaches.
 */
package chat.xiaoyu.mobile

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.alipay.sdk.app.PayTask
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/* 支付宝原生支付：Dart 侧传入签名后的 orderInfo，返回 SDK 的支付结果 */
class AlipayPlugin : FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
    private var channel: MethodChannel? = null
    private var activity: Activity? = null
    /**
     * Replies are posted through this handler so they are sent on the main thread, not on the
     * payment thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "com.xiaoyu.app/alipay")
        channel?.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "pay" -> {
                // Without orderInfo the call fails at once with INVALID_ARGS, and no thread is
                // started.
                val orderInfo = call.argument<String>("orderInfo")
                if (orderInfo == null) {
                    result.error("INVALID_ARGS", "orderInfo required", null)
                    return
                }
                // PayTask blocks until the payment ends, so it runs off the main thread.
                Thread {
                    try {
                        // payV2 returns the SDK's result map, which goes back to Dart unchanged;
                        // any exception becomes PAY_FAILED carrying its message.
                        val payResult = PayTask(activity).payV2(orderInfo, true)
                        mainHandler.post { result.success(payResult) }
                    } catch (e: Exception) {
                        mainHandler.post { result.error("PAY_FAILED", e.message, null) }
                    }
                }.start()
            }
            else -> result.notImplemented()
        }
    }
}
