/*
 * Gives the view_tv_spinner layout, whose root is a FrameLayout, the same binding shape. Inflate
 * goes through bind to the private constructor, and only the root is held.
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

public final class ViewTvSpinnerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private ViewTvSpinnerBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewTvSpinnerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewTvSpinnerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params; attaching happens in the next step, which needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.view_tv_spinner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewTvSpinnerBinding bind(@NonNull View rootView) {
    // @NonNull is not enforced at run time for Java callers, so null is checked here by hand.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ViewTvSpinnerBinding((FrameLayout) rootView);
  }
}
