/*
 * Holds direct references to the views of the delete-account screen layout so callers need no
 * lookups of their own. The static inflate overloads build the view tree from the layout resource
 * and pass its root to bind. bind finds each required child by id in a fixed order and hands them
 * all to the private constructor. If any child is absent, bind stops at that one and throws a
 * NullPointerException naming its resource. The references are final, so an instance stays tied to
 * the one tree it was bound to.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;

import tv.vhx.R;

public final class ActivityDeleteAccountBinding implements ViewBinding {
  /**
   * Root of the bound tree, kept private and exposed only through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppBarLayout actionBarLayout;

  @NonNull
  public final AppCompatEditText confirmEditText;

  @NonNull
  public final AppCompatTextView deleteButton;

  @NonNull
  public final Toolbar manageDevicesToolbar;

  @NonNull
  public final AppCompatTextView manageSubscriptionButton;

  @NonNull
  public final FrameLayout progressBar;

  @NonNull
  public final TextView purchaseContent;

  @NonNull
  public final TextView subscriptionMessage;

  @NonNull
  public final ConstraintLayout subscriptionOptionContainer;

  @NonNull
  public final TextView text;

  @NonNull
  public final TextView text02;

  @NonNull
  public final TextView title;

  /**
   * Private so instances come only from bind, which has already checked every argument for null.
   */
  private ActivityDeleteAccountBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppBarLayout actionBarLayout, @NonNull AppCompatEditText confirmEditText,
      @NonNull AppCompatTextView deleteButton, @NonNull Toolbar manageDevicesToolbar,
      @NonNull AppCompatTextView manageSubscriptionButton, @NonNull FrameLayout progressBar,
      @NonNull TextView purchaseContent, @NonNull TextView subscriptionMessage,
      @NonNull ConstraintLayout subscriptionOptionContainer, @NonNull TextView text,
      @NonNull TextView text02, @NonNull TextView title) {
    this.rootView = rootView;
    this.actionBarLayout = actionBarLayout;
    this.confirmEditText = confirmEditText;
    this.deleteButton = deleteButton;
    this.manageDevicesToolbar = manageDevicesToolbar;
    this.manageSubscriptionButton = manageSubscriptionButton;
    this.progressBar = progressBar;
    this.purchaseContent = purchaseContent;
    this.subscriptionMessage = subscriptionMessage;
    this.subscriptionOptionContainer = subscriptionOptionContainer;
    this.text = text;
    this.text02 = text02;
    this.title = title;
  }

  /**
   * Returns the same ConstraintLayout given to bind, typed as the concrete class rather than plain
   * View.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached anywhere.
   */
  @NonNull
  public static ActivityDeleteAccountBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot false and adds the root by hand when attachToParent is true.
   * Passing parent to the inflater still lets it build layout params for the root from that
   * parent's type. With attachToParent true, parent must not be null, since addView is called on
   * it.
   */
  @NonNull
  public static ActivityDeleteAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_delete_account, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolves the twelve children in declaration order; the root itself must be a ConstraintLayout
   * or the final cast throws ClassCastException.
   */
  @NonNull
  public static ActivityDeleteAccountBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id set for the error below.
    int id;
    missingId: {
      // The id is written before each lookup so that, on failure, it still holds the id of the
      // view that was not found.
      id = R.id.actionBarLayout;
      AppBarLayout actionBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (actionBarLayout == null) {
        break missingId;
      }

      id = R.id.confirm_edit_text;
      AppCompatEditText confirmEditText = ViewBindings.findChildViewById(rootView, id);
      if (confirmEditText == null) {
        break missingId;
      }

      id = R.id.delete_button;
      AppCompatTextView deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.manageDevicesToolbar;
      Toolbar manageDevicesToolbar = ViewBindings.findChildViewById(rootView, id);
      if (manageDevicesToolbar == null) {
        break missingId;
      }

      id = R.id.manage_subscription_button;
      AppCompatTextView manageSubscriptionButton = ViewBindings.findChildViewById(rootView, id);
      if (manageSubscriptionButton == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      FrameLayout progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.purchase_content;
      TextView purchaseContent = ViewBindings.findChildViewById(rootView, id);
      if (purchaseContent == null) {
        break missingId;
      }

      id = R.id.subscription_message;
      TextView subscriptionMessage = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionMessage == null) {
        break missingId;
      }

      id = R.id.subscription_option_container;
      ConstraintLayout subscriptionOptionContainer = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionOptionContainer == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      id = R.id.text02;
      TextView text02 = ViewBindings.findChildViewById(rootView, id);
      if (text02 == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only when all twelve lookups returned non-null views.
      return new ActivityDeleteAccountBinding((ConstraintLayout) rootView, actionBarLayout,
          confirmEditText, deleteButton, manageDevicesToolbar, manageSubscriptionButton, progressBar,
          purchaseContent, subscriptionMessage, subscriptionOptionContainer, text, text02, title);
    }
    // getResourceName turns the numeric id into its package:type/entry form, so a missing delete
    // button, for example, is reported by its delete_button entry under the id type.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning a partial binding means callers never see a binding with a
    // null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
