/*
 * Checks both home-screen widgets against the values home_widget stores. save writes the values
 * into the HomeWidgetPreferences file, and update sends a receiver the launcher's update intent
 * for widget id 7 and returns the tree composed for that id. texts, kinds and click search that
 * tree depth first, each parent before its children, so expected lists follow layout order.
 */
package chat.xiaoyu.mobile

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.util.Base64
import androidx.glance.Emittable
import androidx.glance.action.Action
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import org.robolectric.RuntimeEnvironment
import chat.xiaoyu.mobile.lastchatwidget.LastChatCharacterWidgetReceiver
import chat.xiaoyu.mobile.momentwidget.MomentTodayWidgetReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * commit writes before it returns, so the receiver reads the new values.
     */
    private fun save(vararg values: Pair<String, String>) {
        val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).edit()
        values.forEach { (key, value) -> prefs.putString(key, value) }
        prefs.commit()
    }

    private fun pngBase64(): String {
        val png = ByteArrayOutputStream()
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
        // A valid 2 × 2 PNG; Base64.DEFAULT breaks its output into lines, and the widgets are
        // expected to decode it as it is.
        return Base64.encodeToString(png.toByteArray(), Base64.DEFAULT)
    }

    private fun update(receiver: GlanceAppWidgetReceiver): Emittable {
        receiver.onReceive(context, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(7)))
        // getValue throws if no tree was composed for id 7, so a receiver that renders nothing
        // fails here.
        return GlanceAppWidget.trees.getValue(7)
    }

    private fun Emittable.texts() = flatten().filter { it.kind == "Text" }.map { it.props["text"] }

    private fun Emittable.kinds() = flatten().map { it.kind }

    /**
     * The click is read from the clickable modifier of the root's first child.
     */
    private fun Emittable.click() = (children[0].modifier.parts["clickable"] as Action).intent

    @Test
    fun manifestRegistersBothWidgetProviders() {
        val update = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.packageName)
        // Expects exactly these two providers, in this order, each with a nonzero widget-provider
        // metadata resource.
        val providers = context.packageManager.queryBroadcastReceivers(update, PackageManager.GET_META_DATA)
        assertEquals(
            listOf(LastChatCharacterWidgetReceiver::class.java.name, MomentTodayWidgetReceiver::class.java.name),
            providers.map { it.activityInfo.name },
        )
        assertTrue(providers.all { it.activityInfo.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER) != 0 })
    }

    @Test
    fun lastChatShowsImageNameAndOpensTheChat() {
        // The id a b&c comes back form-encoded in the link as a+b%26c.
        save("last_chat_widget_display_name" to "阿澄", "last_chat_widget_image_b64" to pngBase64(), "last_chat_widget_character_id" to "a b&c")
        val tree = update(LastChatCharacterWidgetReceiver())
        assertTrue("Image" in tree.kinds())
        assertEquals(listOf("阿澄"), tree.texts())
        val intent = tree.click()
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        assertEquals("es.antonborri.home_widget.action.LAUNCH", intent.action)
        assertEquals("xiaoyu://last-chat?homeWidget=lastChatCharacter&character_id=a+b%26c", intent.dataString)
    }

    @Test
    fun lastChatFallsBackToThePlaceholder() {
        var tree = update(LastChatCharacterWidgetReceiver())
        assertEquals(listOf("点开聊天", "小屿"), tree.texts())
        assertEquals("xiaoyu://last-chat?homeWidget=lastChatCharacter", tree.click().dataString)

        // An undecodable image string must drop the Image and show the placeholder text.
        save("last_chat_widget_image_b64" to "not base64!")
        tree = update(LastChatCharacterWidgetReceiver())
        assertTrue("Image" !in tree.kinds())
        assertEquals("点开聊天", tree.texts()[0])
    }

    @Test
    fun momentShowsTodayAndTheStoredMoment() {
        save("moment_widget_title" to "好友动态", "moment_widget_body" to "看日落", "moment_widget_image_b64" to pngBase64())
        val tree = update(MomentTodayWidgetReceiver())
        val today = Calendar.getInstance()
        // Day and month come from the device clock at test time. Calendar counts months from 0,
        // hence the + 1.
        val day = today.get(Calendar.DAY_OF_MONTH).toString()
        val month = "${today.get(Calendar.MONTH) + 1}月"
        assertEquals(listOf(day, month, "2 ●", "看日落", "好友动态"), tree.texts())
        assertTrue("Image" in tree.kinds())
        assertEquals("xiaoyu://moments?homeWidget=momentToday", tree.click().dataString)
        assertEquals("es.antonborri.home_widget.action.LAUNCH", tree.click().action)
    }

    @Test
    fun momentDefaultsWhenNothingIsStored() {
        val tree = update(MomentTodayWidgetReceiver())
        // Only the last two texts are checked, because the date texts come first.
        assertEquals(listOf("今日暂无新动态", "朋友圈"), tree.texts().takeLast(2))
        assertTrue("Image" !in tree.kinds())
    }
}
