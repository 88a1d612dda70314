// Stand-in for the Flutter embedding's FlutterEngine, its DartExecutor and its plugin registry (not
// served on any registry here): no engine runs; the messenger is where the Dart side's stand-in
// (start example, tests) calls the app's channels.
package io.flutter.embedding.engine

import android.app.Activity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(activity: Activity) {
    val dartExecutor = DartExecutor(BinaryMessenger())
    val plugins = PluginRegistry(this, activity)
}

class DartExecutor(val binaryMessenger: BinaryMessenger)

class PluginRegistry(private val engine: FlutterEngine, private val activity: Activity) {
    /** Attaches [plugin] to the engine, then to the activity when it needs one. */
    fun add(plugin: FlutterPlugin) {
        plugin.onAttachedToEngine(
            FlutterPlugin.FlutterPluginBinding(activity.applicationContext, engine.dartExecutor.binaryMessenger),
        )
        if (plugin is ActivityAware) plugin.onAttachedToActivity(ActivityPluginBinding(activity))
    }
}
