/*
 * Binds the offline_video_cell layout to nine typed view fields plus its RelativeLayout root.
 * inflate creates the tree and defers to bind, which looks up each child by ID in field order and
 * either throws naming the first one absent or builds the holder through the private constructor.
 * The public final fields are read directly and never reassigned after construction.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import tv.vhx.R;

public final class OfflineVideoCellBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView offlineVideoCancel;

  @NonNull
  public final TextView offlineVideoCollection;

  @NonNull
  public final ProgressBar offlineVideoProgress;

  /**
   * A RelativeLayout looked up by ID; the state icon and state text fields are found separately
   * from the root, so this binding does not check that they sit inside it.
   */
  @NonNull
  public final RelativeLayout offlineVideoState;

  @NonNull
  public final ImageView offlineVideoStateIcon;

  @NonNull
  public final TextView offlineVideoStateText;

  @NonNull
  public final ImageView offlineVideoThumb;

  /**
   * MaterialCardView from the Material Components library, so the layout must use that class or
   * the assignment in bind fails with ClassCastException.
   */
  @NonNull
  public final MaterialCardView offlineVideoThumbContainer;

  @NonNull
  public final TextView offlineVideoTitle;

  /**
   * Private: instances come only from bind, which guarantees every argument is non-null.
   */
  private OfflineVideoCellBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView offlineVideoCancel, @NonNull TextView offlineVideoCollection,
      @NonNull ProgressBar offlineVideoProgress, @NonNull RelativeLayout offlineVideoState,
      @NonNull ImageView offlineVideoStateIcon, @NonNull TextView offlineVideoStateText,
      @NonNull ImageView offlineVideoThumb, @NonNull MaterialCardView offlineVideoThumbContainer,
      @NonNull TextView offlineVideoTitle) {
    this.rootView = rootView;
    this.offlineVideoCancel = offlineVideoCancel;
    this.offlineVideoCollection = offlineVideoCollection;
    this.offlineVideoProgress = offlineVideoProgress;
    this.offlineVideoState = offlineVideoState;
    this.offlineVideoStateIcon = offlineVideoStateIcon;
    this.offlineVideoStateText = offlineVideoStateText;
    this.offlineVideoThumb = offlineVideoThumb;
    this.offlineVideoThumbContainer = offlineVideoThumbContainer;
    this.offlineVideoTitle = offlineVideoTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OfflineVideoCellBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument inflate with a null parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OfflineVideoCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the cell's own root; attachment, when asked for,
    // is done by addView below, so the returned binding still wraps the cell rather than the
    // parent.
    View root = inflater.inflate(R.layout.offline_video_cell, parent, false);
    // A true flag with a null parent throws NullPointerException from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OfflineVideoCellBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its ID can be reported below.
    int id;
    // id is overwritten before each lookup, so after any break it holds the ID of the view not
    // found; the block ends in a return, so code after it runs only when a view is missing.
    missingId: {
      id = R.id.offline_video_cancel;
      TextView offlineVideoCancel = ViewBindings.findChildViewById(rootView, id);
      if (offlineVideoCancel == null) {
        break missingId;
      }

      id = R.id.offline_video_collection;
      TextView offlineVideoCollection = ViewBindings.findChildViewById(rootView, id);
      if (offlineVideoCollection == null) {
        break missingId;
      }

      id = R.id.offline_video_progress;
      ProgressBar offlineVideoProgress = ViewBindings.findChildViewById(rootView, id);
      if (offlineVideoProgress == null) {
        break missingId;
      }

      id = R.id.offline_video_state;
      RelativeLayout offlineVideoState = ViewBindings.findChildViewById(rootView, id);
      if (offlineVideoState == null) {
        break missingId;
      }

      id = R.id.offline_video_state_icon;
      ImageView offlineVideoStateIcon = ViewBindings.findChildViewById(rootView, id);
      if (offlineVideoStateIcon == null) {
        break missingId;
      }

      id = R.id.offline_video_state_text;
      TextView offlineVideoStateText = ViewBindings.findChildViewById(rootView, id);
      if (offlineVideoStateText == null) {
        break missingId;
      }

      id = R.id.offline_video_thumb;
      ImageView offlineVideoThumb = ViewBindings.findChildViewById(rootView, id);
      if (offlineVideoThumb == null) {
        break missingId;
      }

      id = R.id.offline_video_thumb_container;
      MaterialCardView offlineVideoThumbContainer = ViewBindings.findChildViewById(rootView, id);
      if (offlineVideoThumbContainer == null) {
        break missingId;
      }

      id = R.id.offline_video_title;
      TextView offlineVideoTitle = ViewBindings.findChildViewById(rootView, id);
      if (offlineVideoTitle == null) {
        break missingId;
      }

      // Reached only after all nine lookups return non-null; the root cast fails with
      // ClassCastException if the layout root is not a RelativeLayout.
      return new OfflineVideoCellBinding((RelativeLayout) rootView, offlineVideoCancel,
          offlineVideoCollection, offlineVideoProgress, offlineVideoState, offlineVideoStateIcon,
          offlineVideoStateText, offlineVideoThumb, offlineVideoThumbContainer, offlineVideoTitle);
    }
    // getResourceName maps the int ID to its full resource name, e.g. an entry ending in
    // offline_video_thumb when that lookup failed, which goes into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
