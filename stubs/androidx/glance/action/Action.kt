// Stand-in for Glance's actions (androidx.glance.action, not served here): a click holds the
// intent it starts.
package androidx.glance.action

import android.content.Intent
import androidx.glance.GlanceModifier

class Action(val intent: Intent) {
    override fun toString() = "startActivity(${intent.action}, ${intent.dataString}, ${intent.component?.className})"
}

fun GlanceModifier.clickable(onClick: Action) = then("clickable", onClick)
