// Stand-in for Glance's ColorProvider (not served here): a fixed colour.
package androidx.glance.unit

import androidx.compose.ui.graphics.Color

data class ColorProvider(val color: Color)
