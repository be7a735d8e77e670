/*
 * An event in AppsFlyer's shape: its name and parameter values.
 */
package tv.vhx.api.analytics

data class AppsFlyerEvent(val name: String, val parameters: Map<String, Any>)
