// Stand-in for the Alipay SDK's PayTask: the real SDK pays through Alipay's servers, a billing
// service these machines lack. This one is offline and always answers unpaid, with the SDK's
// network-error status.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(activity: Activity?) {
    fun payV2(orderInfo: String, isShowPayLoading: Boolean): Map<String, String> =
        mapOf("resultStatus" to "6002", "result" to "", "memo" to "")
}
