/*
 * Home-screen widget receiver whose onUpdate composes MomentTodayWidget for each widget id it
 * receives.
 */
package chat.xiaoyu.mobile.momentwidget

import es.antonborri.home_widget.HomeWidgetGlanceWidgetReceiver

class MomentTodayWidgetReceiver : HomeWidgetGlanceWidgetReceiver<MomentTodayWidget>() {
    /**
     * Made once per receiver instance and reused for every id in an update.
     */
    override val glanceAppWidget = MomentTodayWidget()
}
