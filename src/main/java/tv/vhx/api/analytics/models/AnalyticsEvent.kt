package tv.vhx.api.analytics.models

/**
 * An event the app reports, under its [name] with its [properties] (null values are left out when sent).
 */
abstract class AnalyticsEvent {
    /**
     * The name the event is sent under.
     */
    abstract val name: String
    abstract val properties: Map<String, Any?>
}
