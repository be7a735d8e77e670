/*
 * Builds the TV purchase screen as a Leanback vertical grid of sections, redrawn from the view
 * model's product access infos whenever they change or the More options header is toggled. The
 * first product shows with its details, then a More options header when there are other products,
 * whose sections appear only while it is expanded. Choosing buy or rent opens the store gate for
 * that product and offer, and choosing the product routes to it. onKeyDown takes effect only when
 * the host forwards key presses to it.
 */
package tv.vhx.ui.product.tv

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.ItemBridgeAdapter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.VerticalGridView
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.extension.onClick
import tv.vhx.navigation.navigationController
import tv.vhx.routing.ItemRouter
import tv.vhx.tv.home.PurchaseDividerPresenter
import tv.vhx.tv.home.PurchaseDividerRow
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.access.ProductAccessInfo
import tv.vhx.ui.access.TvodGateFragment
import tv.vhx.ui.product.PurchaseDialogSection
import tv.vhx.ui.product.adapter.viewholder.PurchaseType
import tv.vhx.ui.product.adapter.viewholder.TvPurchaseSectionViewHolder

/**
 * Buy or rent a product on TV: the first product with the store's offers for it, and the other
 * products that unlock the same item behind "More options". With no offer from the store it says
 * the item cannot be purchased.
 */
class TvPurchaseProductFragment : Fragment() {

    private val model: TvPurchaseProductViewModel by viewModels(factoryProducer = TvPurchaseProductFragmentViewModelFactory(this, lazy { this })::invoke)

    private val itemRouter = ItemRouter(Screen.PURCHASES)

    /**
     * It is held in the fragment rather than the model, so each new fragment instance starts
     * collapsed.
     */
    private var moreOptionsState = PurchaseDialogSection.MoreOptionsHeader.State.COLLAPSED

    /**
     * Each section class maps to its own presenter, so the adapter can hold a mixed list of
     * headers, details, dividers and the More options button.
     */
    private val sectionsAdapter = ArrayObjectAdapter(ClassPresenterSelector().apply {
        addClassPresenter(PurchaseDialogSection.ItemHeader::class.java, SectionPresenter(R.layout.tv_purchase_product_details_layout) {
            TvPurchaseSectionViewHolder.TvItemHeaderViewHolder(it) { itemContext -> itemRouter.route(requireContext(), itemContext) }
        })
        addClassPresenter(PurchaseDialogSection.PurchaseDetails::class.java, SectionPresenter(R.layout.tv_purchase_details_layout) {
            TvPurchaseSectionViewHolder.TvPurchaseDetailsViewHolder(it, ::purchase)
        })
        addClassPresenter(PurchaseDialogSection.MoreOptionsHeader::class.java, SectionPresenter(R.layout.tv_purchase_more_options_button) {
            // The click listener is attached once, when the holder is made, since binding only
            // sets the header's state.
            TvPurchaseSectionViewHolder.TvMoreOptionsViewHolder(it).apply { view.onClick { toggleMoreOptions() } }
        })
        addClassPresenter(PurchaseDividerRow::class.java, PurchaseDividerPresenter())
    })

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_tv_purchase_product, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<VerticalGridView>(R.id.purchase_content).adapter = ItemBridgeAdapter(sectionsAdapter)
        // The emitted value is ignored here; showSections reads it again from the model, so
        // toggling can redraw without a new emission.
        model.productAccessInfos.observe(viewLifecycleOwner) { showSections() }
    }

    /**
     * Back closes the other products first.
     */
    fun onKeyDown(keyCode: Int, @Suppress("UNUSED_PARAMETER") event: KeyEvent): Boolean =
        if (keyCode == KeyEvent.KEYCODE_BACK && moreOptionsState == PurchaseDialogSection.MoreOptionsHeader.State.EXPANDED) {
            // Consumes back only while expanded; when collapsed it returns false so the caller
            // handles back as usual.
            toggleMoreOptions()
            true
        } else {
            false
        }

    private fun toggleMoreOptions() {
        moreOptionsState = when (moreOptionsState) {
            PurchaseDialogSection.MoreOptionsHeader.State.COLLAPSED -> PurchaseDialogSection.MoreOptionsHeader.State.EXPANDED
            PurchaseDialogSection.MoreOptionsHeader.State.EXPANDED -> PurchaseDialogSection.MoreOptionsHeader.State.COLLAPSED
        }
        showSections()
    }

    private fun showSections() {
        // Nothing is drawn until the model has a value.
        val infos = model.productAccessInfos.value ?: return
        fun sectionsOf(info: ProductAccessInfo) =
            listOf(PurchaseDialogSection.ItemHeader(info), PurchaseDialogSection.PurchaseDetails(info), PurchaseDividerRow())
        // Products after the first: with one product this is empty and no More options header
        // appears; with three, collapsed gives just the header, and expanded adds three sections
        // for each of the other two.
        val others = infos.drop(1).takeIf { it.isNotEmpty() }?.let { otherInfos ->
            listOf(PurchaseDialogSection.MoreOptionsHeader(moreOptionsState)) +
                if (moreOptionsState == PurchaseDialogSection.MoreOptionsHeader.State.EXPANDED) otherInfos.flatMap(::sectionsOf) else emptyList()
        }.orEmpty()
        // Each product gives an item header, its details and a divider, so three products expanded
        // give 3 + 1 + 6 = 10 rows; a null diff callback replaces the list wholesale.
        sectionsAdapter.setItems(infos.take(1).flatMap(::sectionsOf) + others, null)
        // The message shows only when no product has a store offer to buy or rent, and so also for
        // an empty product list.
        view?.findViewById<View>(R.id.message)?.visibility =
            if (infos.none { it.buyInApp != null || it.rentInApp != null }) View.VISIBLE else View.GONE
    }

    private fun purchase(purchaseType: PurchaseType, productAccessInfo: ProductAccessInfo) {
        // Returns without navigating when the chosen option has no store offer.
        val billingProduct = (if (purchaseType == PurchaseType.BUY) productAccessInfo.buyInApp else productAccessInfo.rentInApp) ?: return
        context?.navigationController?.navigateToFragment(
            TvodGateFragment.newInstance(GateFragment.BuyInfo(productAccessInfo.product.id, billingProduct.id))
        )
    }

    private inner class SectionPresenter(
        @LayoutRes private val layout: Int,
        private val createViewHolder: (View) -> TvPurchaseSectionViewHolder
    ) : Presenter() {

        override fun onCreateViewHolder(parent: ViewGroup): ViewHolder =
            createViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))

        override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
            // The holder type decides which section class the item is cast to, so each presenter
            // must be registered only for its matching section class.
            when (val holder = viewHolder as TvPurchaseSectionViewHolder) {
                is TvPurchaseSectionViewHolder.TvItemHeaderViewHolder ->
                    holder.bind((item as PurchaseDialogSection.ItemHeader).productAccessInfo)
                is TvPurchaseSectionViewHolder.TvPurchaseDetailsViewHolder ->
                    holder.bind((item as PurchaseDialogSection.PurchaseDetails).productAccessInfo)
                is TvPurchaseSectionViewHolder.TvMoreOptionsViewHolder ->
                    holder.bind((item as PurchaseDialogSection.MoreOptionsHeader).state)
            }
        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder) = Unit
    }

    companion object {
        internal const val PRODUCT_IDS = "TvPurchaseProductFragment.ProductIds"

        /**
         * Buying or renting one of [products]; the first is shown first.
         */
        fun newInstance(products: List<OTTProduct>) = TvPurchaseProductFragment().apply {
            // Only the product ids travel in the arguments, as a long array under PRODUCT_IDS.
            arguments = bundleOf(PRODUCT_IDS to products.map { it.id }.toLongArray())
        }
    }
}
