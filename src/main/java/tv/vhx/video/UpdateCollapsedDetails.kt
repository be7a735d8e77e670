/*
 * Fills the collapsed player header with the thumbnail, subtitle and title from the view state. A
 * null state leaves the current views untouched.
 */
package tv.vhx.video

import tv.vhx.util.imaging.loadImage

internal fun updateCollapsedDetails(
    details: VideoDetailsViewModel.CollapsedDetailsViewState?,
    fragment: VideoDetailsFragment
) {
    details ?: return

    fragment.playerBinding.videoThumbnailCollapsed.loadImage(details.thumbnail)
    fragment.playerBinding.collapsedSubtitle.text = details.subtitle
    fragment.playerBinding.collapsedTitle.text = details.title
}
