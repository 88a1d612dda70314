/*
 * Connects the last-chat character widget to home_widget's Glance receiver for system updates.
 */
package chat.xiaoyu.mobile.lastchatwidget

import es.antonborri.home_widget.HomeWidgetGlanceWidgetReceiver

class LastChatCharacterWidgetReceiver : HomeWidgetGlanceWidgetReceiver<LastChatCharacterWidget>() {
    override val glanceAppWidget = LastChatCharacterWidget()
}
