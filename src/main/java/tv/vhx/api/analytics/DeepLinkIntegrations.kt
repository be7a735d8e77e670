/*
 * The deep-link handlers, Branch then AppsFlyer OneLink, created once when this file's class
 * loads.
 */
package tv.vhx.api.analytics

import tv.vhx.api.deeplink.AppsFlyerOneLinkIntegration
import tv.vhx.api.deeplink.BranchDeepLinkIntegration
import tv.vhx.api.deeplink.DeepLinkIntegration

val deepLinkIntegrations: List<DeepLinkIntegration> = listOf(BranchDeepLinkIntegration(), AppsFlyerOneLinkIntegration())
