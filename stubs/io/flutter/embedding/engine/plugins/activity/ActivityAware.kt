// Stand-in for the Flutter embedding's ActivityAware (not served on any registry here): a plugin
// that is handed the activity it runs in.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)

    fun onDetachedFromActivity()
}

class ActivityPluginBinding(val activity: Activity)
