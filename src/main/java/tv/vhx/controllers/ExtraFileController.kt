package tv.vhx.controllers

import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import io.reactivex.Single
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.withContext
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.ExtraFile
import tv.vhx.controllers.access.AccessController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.controllers.access.GateAction
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationController
import tv.vhx.navigation.NavigationTarget
import tv.vhx.routing.GateActionRouter
import tv.vhx.ui.item.ItemContext

/**
 * Opens an item's extra files (a PDF, an image...) in the app that views them, for a user who may
 * watch the item.
 */
object ExtraFileController {

    /**
     * The access the user lacks for [itemContext], or null when they may open it.
     */
    fun accessDeniedFor(itemContext: ItemContext<ExtraFile>): AccessResult.AccessDenied? = when {
        // Watch access decides first. A denied user is asked to sign in when signed out, and to
        // subscribe otherwise.
        AccessController.canWatch(itemContext) -> null
        !VHXApplication.preferences.isLoggedIn -> AccessResult.AccessDenied.RequiresSignIn
        else -> AccessResult.AccessDenied.RequiresSubscription
    }

    /**
     * The intent that views the file at the address the service gives for it now.
     */
    fun intentFor(extraFile: ExtraFile): Single<Intent> =
        BrandInteractor.siteApiClient.extra(extraFile.id).get().map { file ->
            val url = file.url ?: throw IllegalStateException("Extra file ${file.id} has no address")
            // The address is fetched anew on each call. A file with no address has already failed
            // the Single. The viewing app is granted read permission on the URI.
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

    /**
     * An extra file the user may not open from [screen]; the gate that grants access is where they
     * go instead.
     */
    class ExtraFileAccessDeniedException(
        val accessDenied: AccessResult.AccessDenied,
        private val screen: Screen
    ) : Exception("Access denied to an extra file: $accessDenied") {

        fun toNavigationTarget(gateAction: GateAction): NavigationTarget = GateActionRouter(screen).getTargetFor(gateAction)

        /**
         * Sends the user from [fragment] to the gate, once the gate is known.
         */
        suspend fun retry(fragment: Fragment) {
            // Builds the gate action from the denial, then navigates on the main thread. Nothing
            // happens when the activity is gone or is not a NavigationController.
            val target = GateAction.Factory(BrandInteractor.siteApiClient).from(accessDenied).await().let(::toNavigationTarget)
            withContext(Dispatchers.Main) {
                (fragment.activity as? NavigationController)?.navigateTo(target)
            }
        }
    }
}
