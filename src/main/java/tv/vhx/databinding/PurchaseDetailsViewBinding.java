/*
 * Wraps the purchase details layout: a LinearLayout root with two Buttons and two TextViews. The
 * inflate overloads feed bind. bind resolves the four IDs in field order and only constructs the
 * binding once every one is found. Otherwise it throws a NullPointerException naming the first ID
 * that was absent.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;

/**
 * Binds purchase_details_view: the buy and rent buttons of a product, the rental disclaimer and the terms notice.
 */
public final class PurchaseDetailsViewBinding implements ViewBinding {
  /**
   * Typed as LinearLayout because bind casts the incoming root to it. getRoot returns it without
   * further checks.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buyButton;

  @NonNull
  public final Button rentButton;

  @NonNull
  public final TextView rentalDisclaimerTextView;

  @NonNull
  public final TextView tosTextView;

  private PurchaseDetailsViewBinding(@NonNull LinearLayout rootView, @NonNull Button buyButton, @NonNull Button rentButton, @NonNull TextView rentalDisclaimerTextView, @NonNull TextView tosTextView) {
    this.rootView = rootView;
    this.buyButton = buyButton;
    this.rentButton = rentButton;
    this.rentalDisclaimerTextView = rentalDisclaimerTextView;
    this.tosTextView = tosTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PurchaseDetailsViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PurchaseDetailsViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach set to false lets the root take its layout params from the
    // parent. A true attachToParent then requires a non-null parent for addView.
    View root = inflater.inflate(R.layout.purchase_details_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PurchaseDetailsViewBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its ID can be reported below.
    int id;
    missingId: {
      // The IDs are checked in the same order as the fields. If buy_button and tos_text_view are
      // both missing, buy_button is the one named.
      id = R.id.buy_button;
      Button buyButton = ViewBindings.findChildViewById(rootView, id);
      if (buyButton == null) {
        break missingId;
      }

      id = R.id.rent_button;
      Button rentButton = ViewBindings.findChildViewById(rootView, id);
      if (rentButton == null) {
        break missingId;
      }

      id = R.id.rental_disclaimer_text_view;
      TextView rentalDisclaimerTextView = ViewBindings.findChildViewById(rootView, id);
      if (rentalDisclaimerTextView == null) {
        break missingId;
      }

      id = R.id.tos_text_view;
      TextView tosTextView = ViewBindings.findChildViewById(rootView, id);
      if (tosTextView == null) {
        break missingId;
      }

      // Every local here has passed its null check, so all four @NonNull fields are set.
      return new PurchaseDetailsViewBinding((LinearLayout) rootView, buyButton, rentButton, rentalDisclaimerTextView, tosTextView);
    }
    // Only reachable through a break, with id holding the ID whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
