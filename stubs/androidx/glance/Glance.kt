// Stand-in for Glance (androidx.glance, not served here), a renderer: only the members the widgets
// call. Composables are plain functions that build a tree of Emittables; GlanceAppWidget keeps the
// tree composed for each widget id. It draws nothing.
package androidx.glance

import android.content.Context
import android.graphics.Bitmap
import androidx.glance.layout.ContentScale
import androidx.glance.unit.ColorProvider

data class GlanceId(val appWidgetId: Int)

open class GlanceModifier internal constructor(val parts: Map<String, Any?>) {
    fun then(name: String, value: Any?) = GlanceModifier(parts + (name to value))

    override fun toString() = parts.toString()

    companion object : GlanceModifier(emptyMap())
}

fun GlanceModifier.background(colorProvider: ColorProvider) = then("background", colorProvider)

/** One element the content composed, with its properties and children. */
class Emittable(val kind: String, val modifier: GlanceModifier, val props: Map<String, Any?>) {
    val children = ArrayList<Emittable>()

    fun flatten(): List<Emittable> = listOf(this) + children.flatMap { it.flatten() }

    override fun toString(): String =
        "$kind $props $modifier" + children.joinToString("") { "\n" + it.toString().prependIndent("  ") }
}

internal object Composition {
    lateinit var context: Context
    var id = GlanceId(0)
    var state: Any? = null
    val parents = ArrayDeque<Emittable>()
}

internal fun emit(
    kind: String,
    modifier: GlanceModifier,
    props: Map<String, Any?> = emptyMap(),
    content: () -> Unit = {},
) {
    val element = Emittable(kind, modifier, props)
    Composition.parents.last().children += element
    Composition.parents.addLast(element)
    content()
    Composition.parents.removeLast()
}

object LocalContext {
    val current: Context get() = Composition.context
}

@Suppress("UNCHECKED_CAST")
fun <T> currentState(): T = Composition.state as T

class ImageProvider(val bitmap: Bitmap) {
    override fun toString() = "Bitmap(${bitmap.width}x${bitmap.height})"
}

fun Image(
    provider: ImageProvider,
    contentDescription: String?,
    modifier: GlanceModifier = GlanceModifier,
    contentScale: ContentScale,
) = emit("Image", modifier, mapOf("provider" to provider, "description" to contentDescription, "scale" to contentScale))
