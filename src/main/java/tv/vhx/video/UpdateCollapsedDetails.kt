package tv.vhx.video

import tv.vhx.util.imaging.loadImage

internal fun updateCollapsedDetails(
    details: VideoDetailsViewModel.CollapsedDetailsViewState?,
    localContext: VideoDetailsFragment
) {
    // Null state leaves the current collapsed views unchanged.
    details ?: return

    localContext.playerBinding.videoThumbnailCollapsed.loadImage(details.thumbnail)
    localContext.playerBinding.collapsedSubtitle.text = details.subtitle
    localContext.playerBinding.collapsedTitle.text = details.title
}
