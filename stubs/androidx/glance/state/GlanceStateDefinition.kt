// Stand-in for Glance's state definition (not served here): where a widget's state is read from.
package androidx.glance.state

import android.content.Context

interface GlanceStateDefinition<T> {
    fun getState(context: Context): T
}
