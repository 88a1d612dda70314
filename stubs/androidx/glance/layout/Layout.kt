// Stand-in for Glance's layouts (androidx.glance.layout, not served here): each adds an element to
// the composed tree.
package androidx.glance.layout

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.emit

/**
 * Unlike Glance, which splits Alignment into Horizontal and Vertical types, this single enum mixes
 * both and lacks some values, so Row or Column accept either kind.
 */
enum class Alignment { TopStart, BottomStart, BottomCenter, Center, Top, Bottom, Start, CenterHorizontally }

enum class ContentScale { Crop }

object RowScope {
    fun GlanceModifier.defaultWeight() = then("defaultWeight", true)
}

object ColumnScope {
    fun GlanceModifier.defaultWeight() = then("defaultWeight", true)
}

fun GlanceModifier.fillMaxSize() = then("fillMaxSize", true)

fun GlanceModifier.fillMaxWidth() = then("fillMaxWidth", true)

fun GlanceModifier.padding(horizontal: Dp = 0.dp, vertical: Dp = 0.dp) = then("padding", "$horizontal $vertical")

fun Box(
    modifier: GlanceModifier = GlanceModifier,
    contentAlignment: Alignment = Alignment.TopStart,
    content: () -> Unit,
) = emit("Box", modifier, mapOf("alignment" to contentAlignment), content)

fun Row(
    modifier: GlanceModifier = GlanceModifier,
    verticalAlignment: Alignment = Alignment.Top,
    content: RowScope.() -> Unit,
) = emit("Row", modifier, mapOf("vertical" to verticalAlignment)) { RowScope.content() }

fun Column(
    modifier: GlanceModifier = GlanceModifier,
    verticalAlignment: Alignment = Alignment.Top,
    horizontalAlignment: Alignment = Alignment.Start,
    content: ColumnScope.() -> Unit,
) = emit("Column", modifier, mapOf("vertical" to verticalAlignment, "horizontal" to horizontalAlignment)) {
    ColumnScope.content()
}

fun Spacer(modifier: GlanceModifier = GlanceModifier) = emit("Spacer", modifier)
