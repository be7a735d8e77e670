/*
 * Binds the TV variant of the more-options control: a FrameLayout root and one TextView label.
 * inflate hands the new tree to bind. bind either constructs the binding with both views or throws
 * a NullPointerException carrying the label's resource name.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;

/**
 * Binds tv_purchase_more_options_button: the label that shows or hides the other products.
 */
public final class TvPurchaseMoreOptionsButtonBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView moreOptionsLabel;

  private TvPurchaseMoreOptionsButtonBinding(@NonNull FrameLayout rootView, @NonNull TextView moreOptionsLabel) {
    this.rootView = rootView;
    this.moreOptionsLabel = moreOptionsLabel;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TvPurchaseMoreOptionsButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TvPurchaseMoreOptionsButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only contributes layout params at this point. Adding to it happens below and only
    // when attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.tv_purchase_more_options_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TvPurchaseMoreOptionsButtonBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its ID can be reported below.
    int id;
    missingId: {
      id = R.id.more_options_label;
      // With a single required view, one null check decides between returning a binding and
      // throwing.
      TextView moreOptionsLabel = ViewBindings.findChildViewById(rootView, id);
      if (moreOptionsLabel == null) {
        break missingId;
      }

      // Casting to FrameLayout makes a root of any other type fail with ClassCastException even
      // when the label was found.
      return new TvPurchaseMoreOptionsButtonBinding((FrameLayout) rootView, moreOptionsLabel);
    }
    // The ID is still more_options_label here, since no other lookup exists.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
