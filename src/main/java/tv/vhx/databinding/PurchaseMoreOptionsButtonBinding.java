/*
 * Wraps the more-options layout: a FrameLayout root around one TextView label. inflate creates the
 * tree and defers to bind. bind returns a binding only when more_options_label is found under the
 * root, and otherwise throws with that ID's resource name.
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
 * Binds purchase_more_options_button: the label that shows the other purchase options.
 */
public final class PurchaseMoreOptionsButtonBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView moreOptionsLabel;

  private PurchaseMoreOptionsButtonBinding(@NonNull FrameLayout rootView, @NonNull TextView moreOptionsLabel) {
    this.rootView = rootView;
    this.moreOptionsLabel = moreOptionsLabel;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PurchaseMoreOptionsButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PurchaseMoreOptionsButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is forced off here and done manually below, so passing a true attachToParent with a
    // null parent ends in a NullPointerException at addView.
    View root = inflater.inflate(R.layout.purchase_more_options_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PurchaseMoreOptionsButtonBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its ID can be reported below.
    int id;
    missingId: {
      id = R.id.more_options_label;
      // The result is cast to TextView by assignment, so a view of another type under this ID
      // throws ClassCastException rather than reaching the missing-ID path.
      TextView moreOptionsLabel = ViewBindings.findChildViewById(rootView, id);
      if (moreOptionsLabel == null) {
        break missingId;
      }

      // The root cast requires a FrameLayout, which is the type getRoot promises.
      return new PurchaseMoreOptionsButtonBinding((FrameLayout) rootView, moreOptionsLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
