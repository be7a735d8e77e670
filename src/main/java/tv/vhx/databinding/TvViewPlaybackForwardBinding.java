/*
 * Wraps the tv_view_playback_forward layout, whose FrameLayout root is the only view it exposes.
 * inflate creates the tree and bind checks for null and casts, so it never looks up children and
 * cannot report a missing ID.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import tv.vhx.R;

public final class TvViewPlaybackForwardBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private TvViewPlaybackForwardBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TvViewPlaybackForwardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TvViewPlaybackForwardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so root is the FrameLayout itself; addView attaches it only when asked,
    // and needs a non-null parent.
    View root = inflater.inflate(R.layout.tv_view_playback_forward, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TvViewPlaybackForwardBinding bind(@NonNull View rootView) {
    // Null fails with a NullPointerException whose message is rootView, before the FrameLayout
    // cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new TvViewPlaybackForwardBinding((FrameLayout) rootView);
  }
}
