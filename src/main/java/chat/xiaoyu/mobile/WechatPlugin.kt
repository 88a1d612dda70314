/*
 * Handles the com.xiaoyu.app/wechat channel. registerWith binds a new handler holding the given
 * Activity to the engine's messenger. Each pay call builds a WeChat API object for that call's
 * appId, registers it, and sends a PayReq filled from the call arguments. The reply is sent at
 * once and reports only whether the request was handed to WeChat, not how the payment ended.
 */
package chat.xiaoyu.mobile

import android.app.Activity
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/* 微信原生支付：Dart 侧传入服务端下单返回的参数，调起微信支付 */
class WechatPlugin private constructor(private val activity: Activity) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "pay" -> {
                val appId = call.argument<String>("appId")
                if (appId == null) {
                    result.error("INVALID_ARGS", "appId required", null)
                    return
                }
                // A new API object is created and registered on every pay call, using the appId
                // that call carries.
                val api = WXAPIFactory.createWXAPI(activity, appId, true)
                api.registerApp(appId)
                val req =
                    PayReq().apply {
                        this.appId = appId
                        // Only appId is checked; any other missing argument leaves its field null.
                        partnerId = call.argument("partnerId")
                        prepayId = call.argument("prepayId")
                        packageValue = call.argument("packageValue")
                        nonceStr = call.argument("nonceStr")
                        timeStamp = call.argument("timeStamp")
                        sign = call.argument("sign")
                    }
                // The reply says whether the request went out to WeChat.
                result.success(api.sendReq(req))
            }
            else -> result.notImplemented()
        }
    }

    companion object {
        /**
         * Each call sets the handler on a new channel object; nothing here removes it again.
         */
        fun registerWith(flutterEngine: FlutterEngine, activity: Activity) {
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.xiaoyu.app/wechat")
                .setMethodCallHandler(WechatPlugin(activity))
        }
    }
}
