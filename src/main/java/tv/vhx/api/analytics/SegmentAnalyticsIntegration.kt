/*
 * Turns the app's analytics events into Segment events and hands them to one Segment client, which
 * has contextPlugin added to its plugin chain from construction. A platform event of screen type
 * becomes a Segment screen event named by its Screen's Segment name. Any other event becomes a
 * track event under its own name. identify sends email and name as traits of userId, and reset
 * clears the client's stored user.
 */
package tv.vhx.api.analytics

import android.content.Context
import com.segment.analytics.kotlin.android.Analytics
import com.segment.analytics.kotlin.core.BaseEvent
import com.segment.analytics.kotlin.core.ScreenEvent
import com.segment.analytics.kotlin.core.TrackEvent
import com.segment.analytics.kotlin.core.platform.Plugin
import com.segment.analytics.kotlin.core.utilities.toJsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent

/**
 * Sends every event to Segment through [contextPlugin]: screens Segment names as screen events,
 * everything else as track events under the event's name.
 */
class SegmentAnalyticsIntegration(context: Context, writeKey: String, contextPlugin: Plugin) : AnalyticsIntegration<BaseEvent>() {

    private val analytics = Analytics(writeKey, context.applicationContext).apply { add(contextPlugin) }

    override fun trackEvent(event: AnalyticsEvent) {
        // Null values are dropped before the map becomes JSON, so {screen=Login, item_id=null} is
        // sent as {"screen":"Login"}.
        val properties = event.properties.filterValues { it != null }.toJsonElement().jsonObject
        val segmentEvent = if (event is AnalyticsPlatformEvent && event.type == PlatformEventType.SCREEN) {
            // A missing screen, or one with no Segment name such as NONE, ends the call and
            // nothing is sent.
            ScreenEvent(event.screen?.segmentValue ?: return, "", properties)
        } else {
            TrackEvent(properties, event.name)
        }
        track(listOf(segmentEvent))
    }

    override fun track(parsedEvents: List<BaseEvent>) {
        parsedEvents.forEach { analytics.process(it) }
    }

    override fun identify(userId: String, ssoId: String?, email: String, name: String) {
        analytics.identify(userId, buildJsonObject {
            put("email", email)
            put("name", name)
        })
    }

    override fun reset() {
        analytics.reset()
    }
}
