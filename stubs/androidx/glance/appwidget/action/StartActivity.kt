// Stand-in for Glance's app-widget actions (not served here).
package androidx.glance.appwidget.action

import android.content.Intent
import androidx.glance.action.Action

fun actionStartActivity(intent: Intent) = Action(intent)
