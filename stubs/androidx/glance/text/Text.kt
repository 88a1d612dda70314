// Stand-in for Glance's text (androidx.glance.text, not served here).
package androidx.glance.text

import androidx.compose.ui.unit.TextUnit
import androidx.glance.GlanceModifier
import androidx.glance.emit
import androidx.glance.unit.ColorProvider

/**
 * Unlike Glance's FontWeight, this lacks Normal; only Medium and Bold exist here.
 */
enum class FontWeight { Medium, Bold }

data class TextStyle(
    val color: ColorProvider? = null,
    val fontSize: TextUnit? = null,
    val fontWeight: FontWeight? = null,
)

fun Text(
    text: String,
    modifier: GlanceModifier = GlanceModifier,
    style: TextStyle? = null,
    maxLines: Int = Int.MAX_VALUE,
) = emit("Text", modifier, mapOf("text" to text, "style" to style, "maxLines" to maxLines))
