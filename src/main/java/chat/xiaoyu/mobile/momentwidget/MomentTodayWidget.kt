/*
 * Draws a Glance home-screen widget that shows today's date, a body text and a title over an
 * optional background picture, and opens the app when tapped. provideGlance reads the widget's
 * preference-backed state and passes it to Content. Content reads three keys, decodes an optional
 * Base64 image, and builds a layered Box: the picture or a flat colour, two translucent dark
 * layers, then the text column. The date comes from the device clock each time the content is
 * composed, not from the stored state.
 */
package chat.xiaoyu.mobile.momentwidget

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
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import chat.xiaoyu.mobile.MainActivity
import es.antonborri.home_widget.HomeWidgetGlanceState
import es.antonborri.home_widget.HomeWidgetGlanceStateDefinition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class MomentTodayWidget : GlanceAppWidget() {
    /**
     * Ties the widget's state to the home_widget preferences store, so the generic currentState
     * read in provideGlance yields a HomeWidgetGlanceState.
     */
    override val stateDefinition = HomeWidgetGlanceStateDefinition()

    /**
     * provideContent composes the content again whenever the state changes, so Content sees the
     * latest stored values on each update.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            val state = currentState<HomeWidgetGlanceState>()
            Content(state)
        }
    }

    @Composable
    private fun Content(state: HomeWidgetGlanceState) {
        val prefs = state.preferences
        // Uses the same fallback title both when the key is absent and when getString yields null.
        val title = prefs.getString("moment_widget_title", "朋友圈") ?: "朋友圈"
        // A missing key gives the default message, but a null result gives an empty body instead.
        val body = prefs.getString("moment_widget_body", "今日暂无新动态") ?: ""
        val imageB64 = prefs.getString("moment_widget_image_b64", "") ?: ""
        // Every decode failure ends as null and selects the flat colour box below. Base64.decode
        // throwing on malformed input is caught by runCatching, and BitmapFactory returns null for
        // bytes that are not an image.
        val bitmap: Bitmap? =
            if (imageB64.isNotEmpty()) {
                runCatching {
                    val data = Base64.decode(imageB64, Base64.DEFAULT)
                    BitmapFactory.decodeByteArray(data, 0, data.size)
                }.getOrNull()
            } else {
                null
            }

        // Uses the device's default time zone. For example, on the 5th of March day is "5", and
        // the single-M pattern gives "3月" with no leading zero.
        val cal = Calendar.getInstance()
        val day = cal.get(Calendar.DAY_OF_MONTH).toString()
        val monthLabel = SimpleDateFormat("M月", Locale.CHINA).format(cal.time)

        val context = LocalContext.current
        val launchIntent =
            Intent(context, MainActivity::class.java).apply {
                // Sets both the URI and the custom action, so MainActivity can tell this launch
                // apart from a normal start and can read the sending widget from the query.
                data = Uri.parse(WIDGET_LAUNCH_URI)
                action = "es.antonborri.home_widget.action.LAUNCH"
            }
        val clickAction = actionStartActivity(launchIntent)

        // Box children stack in declaration order, so each later child draws on top of the earlier
        // ones: background, the 0.25-alpha layer, the 0.82-alpha layer, then the text column. A
        // tap anywhere on the widget fires clickAction.
        Box(modifier = GlanceModifier.fillMaxSize().clickable(clickAction)) {
            if (bitmap != null) {
                Image(
                    provider = ImageProvider(bitmap),
                    contentDescription = null,
                    modifier = GlanceModifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // Appears only when there is no usable bitmap, so the text always has a backdrop.
                Box(
                    modifier = GlanceModifier.fillMaxSize().background(ColorProvider(Color(0xFF4A5A78))),
                ) {}
            }

            // Overlay anchored to the top
            Box(
                modifier = GlanceModifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                Box(
                    modifier =
                        GlanceModifier
                            .fillMaxSize()
                            .background(ColorProvider(Color.Black.copy(alpha = 0.25f))),
                ) {}
            }

            // Overlay anchored to the bottom
            Box(
                modifier = GlanceModifier.fillMaxSize(),
                contentAlignment = Alignment.BottomStart,
            ) {
                Box(
                    modifier =
                        GlanceModifier
                            .fillMaxSize()
                            .background(ColorProvider(Color.Black.copy(alpha = 0.82f))),
                ) {}
            }

            // The 12 dp padding applies to all four sides, which keeps the date and the title off
            // the widget's edges.
            Column(
                modifier = GlanceModifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 12.dp),
                verticalAlignment = Alignment.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = GlanceModifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(horizontalAlignment = Alignment.Start) {
                        Text(
                            text = day,
                            style =
                                TextStyle(
                                    color = ColorProvider(Color.White),
                                    fontSize = 28.sp,
                                    fontWeight = FontWeight.Bold,
                                ),
                        )
                        Text(
                            text = monthLabel,
                            style =
                                TextStyle(
                                    color = ColorProvider(Color(0xFFF2F2F2)),
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Medium,
                                ),
                        )
                    }
                    // Takes the remaining row width, so the date stays at the start and the pill
                    // is pushed to the end.
                    Spacer(GlanceModifier.defaultWeight())
                    Box(
                        modifier =
                            GlanceModifier
                                .background(ColorProvider(Color(0xFFE84C54)))
                                .cornerRadius(100.dp)
                                .padding(horizontal = 10.dp, vertical = 5.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "2 ●",
                            style =
                                TextStyle(
                                    color = ColorProvider(Color(0xFF111111)),
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Medium,
                                ),
                        )
                    }
                }
                // Absorbs the free vertical space, which pins the date row to the top and the
                // body-and-title block to the bottom.
                Spacer(GlanceModifier.defaultWeight())
                Column(horizontalAlignment = Alignment.Start) {
                    // The body is capped at three lines and sits above the single-line title, so
                    // long text cannot push the title out of view.
                    Text(
                        text = body,
                        style =
                            TextStyle(
                                color = ColorProvider(Color(0xFFF2F2F2)),
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Medium,
                            ),
                        maxLines = 3,
                    )
                    Text(
                        text = title,
                        style =
                            TextStyle(
                                color = ColorProvider(Color.White),
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                            ),
                        maxLines = 1,
                    )
                }
            }
        }
    }

    companion object {
        /**
         * Carries the homeWidget query parameter that identifies this widget to the activity.
         */
        private const val WIDGET_LAUNCH_URI = "xiaoyu://moments?homeWidget=momentToday"
    }
}
