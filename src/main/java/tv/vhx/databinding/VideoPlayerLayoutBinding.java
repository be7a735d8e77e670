/*
 * Binds the video player layout: a FrameLayout root with a PlayerView, a VideoErrorView, and a
 * collapsed bar with its own thumbnail, title, subtitle and close button. inflate creates the tree
 * and passes it to bind. bind resolves the seven IDs in field order, all searched from the root
 * rather than from collapsedBar. It builds the binding only when every view is present, and
 * otherwise throws naming the first ID missing.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;
import tv.vhx.video.VideoErrorView;
import tv.vhx.video.player.PlayerView;

/**
 * Binds video_player_layout: the player of the video details screen with its collapsed bar.
 */
public final class VideoPlayerLayoutBinding implements ViewBinding {
  /**
   * bind casts the incoming view to FrameLayout, and getRoot returns it with that type.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final VideoErrorView videoErrorView;

  /**
   * Exposed as a LinearLayout of its own alongside its three inner views, so callers can act on
   * the bar as a whole or on its parts.
   */
  @NonNull
  public final LinearLayout collapsedBar;

  @NonNull
  public final ImageView videoThumbnailCollapsed;

  @NonNull
  public final TextView collapsedTitle;

  @NonNull
  public final TextView collapsedSubtitle;

  @NonNull
  public final ImageButton collapsedCloseButton;

  /**
   * Private so the only way to get a binding is through bind, after every view has passed its null
   * check.
   */
  private VideoPlayerLayoutBinding(@NonNull FrameLayout rootView, @NonNull PlayerView playerView,
      @NonNull VideoErrorView videoErrorView, @NonNull LinearLayout collapsedBar,
      @NonNull ImageView videoThumbnailCollapsed, @NonNull TextView collapsedTitle,
      @NonNull TextView collapsedSubtitle, @NonNull ImageButton collapsedCloseButton) {
    this.rootView = rootView;
    this.playerView = playerView;
    this.videoErrorView = videoErrorView;
    this.collapsedBar = collapsedBar;
    this.videoThumbnailCollapsed = videoThumbnailCollapsed;
    this.collapsedTitle = collapsedTitle;
    this.collapsedSubtitle = collapsedSubtitle;
    this.collapsedCloseButton = collapsedCloseButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VideoPlayerLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VideoPlayerLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given without attaching so it supplies layout params. A true attachToParent
    // then calls addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.video_player_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VideoPlayerLayoutBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its ID can be reported below.
    int id;
    missingId: {
      id = R.id.player_view;
      // The lookup casts to the custom PlayerView by assignment, so a view of another class under
      // player_view throws ClassCastException rather than taking the missing-ID path.
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.video_error_view;
      VideoErrorView videoErrorView = ViewBindings.findChildViewById(rootView, id);
      if (videoErrorView == null) {
        break missingId;
      }

      id = R.id.collapsed_bar;
      // The collapsed bar is checked before its inner views, so a layout lacking the bar reports
      // collapsed_bar even if its children are also missing.
      LinearLayout collapsedBar = ViewBindings.findChildViewById(rootView, id);
      if (collapsedBar == null) {
        break missingId;
      }

      id = R.id.video_thumbnail_collapsed;
      // Looked up from the root, not from collapsedBar, so this succeeds wherever the ID sits
      // below the root.
      ImageView videoThumbnailCollapsed = ViewBindings.findChildViewById(rootView, id);
      if (videoThumbnailCollapsed == null) {
        break missingId;
      }

      id = R.id.collapsed_title;
      TextView collapsedTitle = ViewBindings.findChildViewById(rootView, id);
      if (collapsedTitle == null) {
        break missingId;
      }

      id = R.id.collapsed_subtitle;
      TextView collapsedSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (collapsedSubtitle == null) {
        break missingId;
      }

      id = R.id.collapsed_close_button;
      ImageButton collapsedCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (collapsedCloseButton == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeeded; the arguments follow the field order.
      return new VideoPlayerLayoutBinding((FrameLayout) rootView, playerView, videoErrorView,
          collapsedBar, videoThumbnailCollapsed, collapsedTitle, collapsedSubtitle,
          collapsedCloseButton);
    }
    // Only reachable through a break. id then holds the ID whose lookup failed, turned into its
    // resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
