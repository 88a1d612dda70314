/*
 * Checks how the Alipay and WeChat pay channels of a real MainActivity answer under Robolectric,
 * with calls sent through DartSide. Each channel gets a well-formed order and then the same call
 * without its key argument.
 */
package chat.xiaoyu.mobile

import chat.xiaoyu.mobile.DartSide.FlutterError
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaymentTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = DartSide(activity.flutterEngine!!.dartExecutor.binaryMessenger)

    @Test
    fun alipayAnswersUnpaid() {
        // The expected map is the SDK's reply in this environment, passed back unchanged.
        val reply = dart.call("com.xiaoyu.app/alipay", "pay", mapOf("orderInfo" to "app_id=1&sign=x"))
        assertEquals(mapOf("resultStatus" to "6002", "result" to "", "memo" to ""), reply)
        assertEquals("INVALID_ARGS", (dart.call("com.xiaoyu.app/alipay", "pay", emptyMap<String, Any>()) as FlutterError).code)
    }

    @Test
    fun wechatRequestDoesNotGoOutWithoutWechat() {
        val order = mapOf("appId" to "wx1", "partnerId" to "p", "prepayId" to "pp", "packageValue" to "Sign=WXPay",
            "nonceStr" to "n", "timeStamp" to "1", "sign" to "s")
        // sendReq reports false, so the request did not go out. Without appId the reply is
        // INVALID_ARGS before any API object is built.
        assertEquals(false, dart.call("com.xiaoyu.app/wechat", "pay", order))
        assertEquals("INVALID_ARGS", (dart.call("com.xiaoyu.app/wechat", "pay", order - "appId") as FlutterError).code)
    }
}
