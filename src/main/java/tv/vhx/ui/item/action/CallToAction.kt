package tv.vhx.ui.item.action

import androidx.annotation.StringRes
import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.R
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.ui.item.ItemContext

/**
 * An action offered on an item's details, as its button: get access, or watch.
 */
sealed class CallToAction(@StringRes val title: Int) {

    /**
     * Sign in, for a signed-out user.
     */
    data class Authenticate(val itemContext: ItemContext<*>) : CallToAction(R.string.call_to_action_sign_in_button)

    /**
     * Create the account a store purchase waits for.
     */
    data class CompleteRegistration(val itemContext: ItemContext<*>) : CallToAction(R.string.call_to_action_complete_registration_button)

    /**
     * The item cannot be bought in the app: its page on the site tells how to watch it.
     */
    data class HowToWatch(val itemContext: ItemContext<*>) : CallToAction(R.string.call_to_action_how_to_watch_button)

    /**
     * A store purchase not yet confirmed by the service.
     */
    data class PendingPurchase(val itemContext: ItemContext<*>) : CallToAction(R.string.call_to_action_purchase_pending_button)

    /**
     * Buy or rent one of [products], which unlock [itemContext].
     */
    data class Purchase(val itemContext: ItemContext<*>, val products: List<OTTProduct>) : CallToAction(R.string.call_to_action_purchase_button)

    /**
     * Offered when access needs a subscription rather than a purchase.
     */
    data class Subscribe(val itemContext: ItemContext<*>) : CallToAction(R.string.call_to_action_subscribe_button)

    /**
     * Playing needs a video, so these three hold an OttVideo context, unlike the access actions.
     * Resume is offered together with [StartOver].
     */
    data class ResumeWatching(val itemContext: ItemContext<OttVideo>) : CallToAction(R.string.call_to_action_resume_button)

    /**
     * Play from the beginning although a position is saved.
     */
    data class StartOver(val itemContext: ItemContext<OttVideo>) : CallToAction(R.string.call_to_action_start_over_button)

    /**
     * Play a video with no resumable position, or a live video.
     */
    data class StartWatching(val itemContext: ItemContext<OttVideo>) : CallToAction(R.string.call_to_action_watch_button)

    /**
     * A reminder in the calendar for a live video that has not started.
     */
    data class SetReminder(val itemContext: ItemContext<*>) : CallToAction(R.string.call_to_action_remind_me_button)

    /**
     * A signed-in user whose brand takes no sign-ups here: the site tells how to upgrade.
     */
    data class HowToUpgrade(val itemContext: ItemContext<*>) : CallToAction(R.string.call_to_action_how_to_upgrade_button)

    /**
     * The item is pre-ordered and not released yet.
     */
    data class PreOrdered(val itemContext: ItemContext<*>) : CallToAction(R.string.call_to_action_pre_ordered_text)

    /**
     * The live stream has started.
     */
    object WatchLive : CallToAction(R.string.call_to_action_watch_live_button)
}
