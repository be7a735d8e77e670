/*
 * Binds the TV purchase options layout: a LinearLayout root with two TvIasActionView options and a
 * terms TextView. inflate builds the view tree and defers to bind. bind resolves buy_button,
 * rent_button and terms_of_service in that order and builds the binding only when all three are
 * present. Otherwise it throws naming the first one missing.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;
import tv.vhx.ui.subscription.TvIasActionView;

/**
 * Binds tv_purchase_details_layout: the buy and rent options and the terms.
 */
public final class TvPurchaseDetailsLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Both option fields are TvIasActionView, so bind only succeeds if the layout uses that custom
   * view under these IDs.
   */
  @NonNull
  public final TvIasActionView buyButton;

  @NonNull
  public final TvIasActionView rentButton;

  @NonNull
  public final TextView termsOfService;

  private TvPurchaseDetailsLayoutBinding(@NonNull LinearLayout rootView, @NonNull TvIasActionView buyButton, @NonNull TvIasActionView rentButton, @NonNull TextView termsOfService) {
    this.rootView = rootView;
    this.buyButton = buyButton;
    this.rentButton = rentButton;
    this.termsOfService = termsOfService;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TvPurchaseDetailsLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TvPurchaseDetailsLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the parent supplies layout params only. The optional addView
    // below needs a non-null parent.
    View root = inflater.inflate(R.layout.tv_purchase_details_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TvPurchaseDetailsLayoutBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its ID can be reported below.
    int id;
    missingId: {
      id = R.id.buy_button;
      // The generic lookup casts to the assigned type. A plain view under buy_button throws
      // ClassCastException here instead of the missing-ID exception.
      TvIasActionView buyButton = ViewBindings.findChildViewById(rootView, id);
      if (buyButton == null) {
        break missingId;
      }

      id = R.id.rent_button;
      TvIasActionView rentButton = ViewBindings.findChildViewById(rootView, id);
      if (rentButton == null) {
        break missingId;
      }

      // Checked last, so it is only reported if both options were found.
      id = R.id.terms_of_service;
      TextView termsOfService = ViewBindings.findChildViewById(rootView, id);
      if (termsOfService == null) {
        break missingId;
      }

      // All three locals are non-null by this point, matching the @NonNull fields.
      return new TvPurchaseDetailsLayoutBinding((LinearLayout) rootView, buyButton, rentButton, termsOfService);
    }
    // Reached only through a break. The message carries the resource name of the ID that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
