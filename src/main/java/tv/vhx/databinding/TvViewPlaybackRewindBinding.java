/*
 * Wraps the tv_view_playback_rewind layout, exposing only its FrameLayout root. inflate creates
 * the tree and bind validates and casts it; the structure matches the forward binding, differing
 * only in the layout resource.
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

public final class TvViewPlaybackRewindBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private TvViewPlaybackRewindBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TvViewPlaybackRewindBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TvViewPlaybackRewindBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the FrameLayout itself, which bind then wraps.
    View root = inflater.inflate(R.layout.tv_view_playback_rewind, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TvViewPlaybackRewindBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a FrameLayout throws ClassCastException here.
    return new TvViewPlaybackRewindBinding((FrameLayout) rootView);
  }
}
