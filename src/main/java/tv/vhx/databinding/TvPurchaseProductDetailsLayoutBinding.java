/*
 * Binds the TV product details layout: a LinearLayout root holding a thumbnail, a title, a second
 * ImageView named productItems and a details Button. inflate defers to bind. bind looks the four
 * IDs up in order and builds the binding only when each lookup returns a view of the declared
 * type. A null stops the walk and throws with that ID's resource name.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;

/**
 * Binds tv_purchase_product_details_layout: the product on sale, its item count and the button to its details.
 */
public final class TvPurchaseProductDetailsLayoutBinding implements ViewBinding {
  /**
   * bind casts the root to LinearLayout, so getRoot returns it already typed.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView productThumbnail;

  @NonNull
  public final TextView productTitle;

  /**
   * Declared as an ImageView, so the view under product_items must be an ImageView for bind to
   * succeed, and content is set on it through ImageView methods.
   */
  @NonNull
  public final ImageView productItems;

  @NonNull
  public final Button productDetailsButton;

  private TvPurchaseProductDetailsLayoutBinding(@NonNull LinearLayout rootView, @NonNull ImageView productThumbnail, @NonNull TextView productTitle, @NonNull ImageView productItems, @NonNull Button productDetailsButton) {
    this.rootView = rootView;
    this.productThumbnail = productThumbnail;
    this.productTitle = productTitle;
    this.productItems = productItems;
    this.productDetailsButton = productDetailsButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TvPurchaseProductDetailsLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TvPurchaseProductDetailsLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent without attaching lets the root take the parent's layout params. A true
    // attachToParent then calls addView on that parent, which must not be null.
    View root = inflater.inflate(R.layout.tv_purchase_product_details_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TvPurchaseProductDetailsLayoutBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its ID can be reported below.
    int id;
    missingId: {
      id = R.id.product_thumbnail;
      // Each lookup is an unchecked cast to the assigned type. A view of the wrong class throws
      // ClassCastException here rather than breaking out.
      ImageView productThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (productThumbnail == null) {
        break missingId;
      }

      id = R.id.product_title;
      TextView productTitle = ViewBindings.findChildViewById(rootView, id);
      if (productTitle == null) {
        break missingId;
      }

      id = R.id.product_items;
      ImageView productItems = ViewBindings.findChildViewById(rootView, id);
      if (productItems == null) {
        break missingId;
      }

      // Checked last. If productThumbnail and this button were both missing, only
      // product_thumbnail would be named.
      id = R.id.product_details_button;
      Button productDetailsButton = ViewBindings.findChildViewById(rootView, id);
      if (productDetailsButton == null) {
        break missingId;
      }

      // Reached only after all four null checks pass, so every field the constructor sets is
      // non-null.
      return new TvPurchaseProductDetailsLayoutBinding((LinearLayout) rootView, productThumbnail, productTitle, productItems, productDetailsButton);
    }
    // The break leaves id at the failed ID, which is converted to its resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
