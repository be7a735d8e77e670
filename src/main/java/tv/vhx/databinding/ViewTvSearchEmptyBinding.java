/*
 * Wraps the root LinearLayout of the view_tv_search_empty layout as a ViewBinding. Both inflate
 * overloads end in bind, the only caller of the private constructor, and the binding keeps nothing
 * but that root.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import tv.vhx.R;

public final class ViewTvSearchEmptyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ViewTvSearchEmptyBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewTvSearchEmptyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewTvSearchEmptyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated unattached, so the parent only lends layout params. With attachToParent
    // true, the parent must not be null, or the addView below throws.
    View root = inflater.inflate(R.layout.view_tv_search_empty, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewTvSearchEmptyBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws ClassCastException if the layout's root is not a LinearLayout.
    return new ViewTvSearchEmptyBinding((LinearLayout) rootView);
  }
}
