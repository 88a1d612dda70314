// Stand-in for Glance's app widgets (androidx.glance.appwidget, not served here), a renderer: an
// update runs the widget's content with its state and keeps the tree it composed for each widget
// id, where the start example and the tests read it. It draws nothing.
package androidx.glance.appwidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import androidx.compose.ui.unit.Dp
import androidx.glance.Composition
import androidx.glance.Emittable
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.state.GlanceStateDefinition
import kotlinx.coroutines.runBlocking

abstract class GlanceAppWidget {
    open val stateDefinition: GlanceStateDefinition<*>? = null

    abstract suspend fun provideGlance(context: Context, id: GlanceId)

    suspend fun update(context: Context, id: GlanceId) {
        Composition.context = context
        Composition.id = id
        Composition.state = stateDefinition?.getState(context)
        provideGlance(context, id)
    }

    companion object {
        /** The tree each widget id last composed. */
        val trees = HashMap<Int, Emittable>()
    }
}

suspend fun GlanceAppWidget.provideContent(content: () -> Unit) {
    val root = Emittable("Widget", GlanceModifier, emptyMap())
    Composition.parents.addLast(root)
    content()
    Composition.parents.clear()
    GlanceAppWidget.trees[Composition.id.appWidgetId] = root
}

fun GlanceModifier.cornerRadius(radius: Dp) = then("cornerRadius", radius)

abstract class GlanceAppWidgetReceiver : AppWidgetProvider() {
    abstract val glanceAppWidget: GlanceAppWidget

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        runBlocking { appWidgetIds.forEach { glanceAppWidget.update(context, GlanceId(it)) } }
    }
}
