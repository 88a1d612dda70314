/*
 * Renders a home-screen widget that shows a character's image and name, read from shared widget
 * state, and opens the app when tapped. provideGlance passes the state from the home_widget state
 * definition to Content. Content reads three preference keys, decodes the stored Base64 image, and
 * builds a deep-link intent to MainActivity. If no image decodes, a solid-color box with a fixed
 * label takes its place. The name is drawn bottom-centered over whichever background is shown.
 */
package chat.xiaoyu.mobile.lastchatwidget

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.currentState
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import chat.xiaoyu.mobile.MainActivity
import es.antonborri.home_widget.HomeWidgetGlanceState
import es.antonborri.home_widget.HomeWidgetGlanceStateDefinition
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

class LastChatCharacterWidget : GlanceAppWidget() {
    /**
     * Backs currentState, so the preferences stored through home_widget are what Content reads on
     * each render.
     */
    override val stateDefinition =
        HomeWidgetGlanceStateDefinition()

    override suspend fun provideGlance(
        context: Context,
        id: GlanceId,
    ) {
        provideContent {
            // Reading the state inside the composition makes the layout reflect whatever the state
            // definition currently holds.
            val state = currentState<HomeWidgetGlanceState>()
            Content(state)
        }
    }

    @Composable
    private fun Content(state: HomeWidgetGlanceState) {
        val prefs = state.preferences
        // The same default is used both when the key is absent and when a null is stored, so
        // displayName is never null.
        val displayName =
            prefs.getString(
                "last_chat_widget_display_name",
                "\u5c0f\u5c7f",
            ) ?: "\u5c0f\u5c7f"
        // An empty string stands for "no image" and sends rendering to the fallback box.
        val imageB64 =
            prefs.getString("last_chat_widget_image_b64", "") ?: ""
        // An empty id yields the bare launch URI without a character_id parameter.
        val characterId =
            prefs.getString("last_chat_widget_character_id", "") ?: ""

        val bitmap: Bitmap? =
            if (imageB64.isEmpty()) {
                null
            } else {
                // Base64.decode throws on malformed input, and decodeByteArray returns null for
                // bytes that are not an image; both cases end as null, so the fallback box is
                // drawn instead of the widget failing.
                try {
                    val bytes = Base64.decode(imageB64, Base64.DEFAULT)
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                } catch (_: Throwable) {
                    null
                }
            }

        val appContext = LocalContext.current
        // For example, id "a b" encodes to "a+b", giving WIDGET_LAUNCH_BASE followed by
        // "&character_id=a+b".
        val launchUri =
            if (characterId.isEmpty()) {
                Uri.parse(WIDGET_LAUNCH_BASE)
            } else {
                Uri.parse(
                    "$WIDGET_LAUNCH_BASE&character_id=" +
                        URLEncoder.encode(characterId, StandardCharsets.UTF_8.name()),
                )
            }
        val intent =
            Intent(appContext, MainActivity::class.java).apply {
                data = launchUri
                // Uses the home_widget launch action string together with the URI data on the
                // explicit MainActivity intent.
                action = "es.antonborri.home_widget.action.LAUNCH"
            }
        val clickAction = actionStartActivity(intent)

        // Children of a Box stack in declaration order, so the name column drawn last sits on top
        // of the image or fallback.
        Box(
            modifier =
                GlanceModifier
                    .fillMaxSize()
                    .clickable(clickAction),
        ) {
            if (bitmap != null) {
                Image(
                    provider = ImageProvider(bitmap),
                    contentDescription = null,
                    modifier = GlanceModifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Box(
                    modifier =
                        GlanceModifier
                            .fillMaxSize()
                            .background(ColorProvider(Color(0xFF4A5A78))),
                ) {
                    Text(
                        text = "点开聊天",
                        style =
                            TextStyle(
                                color = ColorProvider(Color.White),
                                fontSize = 12.sp,
                            ),
                        maxLines = 1,
                    )
                }
            }

            // 放在背景之上、文字之下
            Box(
                modifier =
                    GlanceModifier
                        .fillMaxSize(),
                contentAlignment = Alignment.BottomCenter,
            ) {
            }

            // 名字条:底部
            Column(
                modifier =
                    GlanceModifier
                        .fillMaxSize()
                        .padding(horizontal = 12.dp, vertical = 12.dp),
                verticalAlignment = Alignment.Bottom,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Two lines allow a long name to wrap without covering the whole widget.
                Text(
                    text = displayName,
                    style =
                        TextStyle(
                            color = ColorProvider(Color.White),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                        ),
                    maxLines = 2,
                )
            }
        }
    }

    companion object {
        /**
         * The base already carries a query string, which is why character_id is appended with "&"
         * rather than "?".
         */
        private const val WIDGET_LAUNCH_BASE = "xiaoyu://last-chat?homeWidget=lastChatCharacter"
    }
}
