/*
 * Binds the TV sign-in step layout: a LinearLayout root with two TextViews for the activation code
 * and its info, plus three TvIasActionView actions. inflate creates the view tree and defers to
 * bind. bind walks the five IDs in field order and constructs the binding only when all are found.
 * The first missing ID ends the walk with a NullPointerException naming it.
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

public final class TvSigninStepLayoutBinding implements ViewBinding {
  /**
   * Set once from the root passed to bind after its cast to LinearLayout, and returned unchanged
   * by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView activationCodeText;

  @NonNull
  public final TextView activationInfoText;

  /**
   * The email, new code and password actions share the TvIasActionView type, so each of their IDs
   * must hold that class for bind to succeed.
   */
  @NonNull
  public final TvIasActionView emailActionView;

  @NonNull
  public final TvIasActionView newCodeActionView;

  @NonNull
  public final TvIasActionView passwordActionView;

  private TvSigninStepLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull TextView activationCodeText, @NonNull TextView activationInfoText,
      @NonNull TvIasActionView emailActionView, @NonNull TvIasActionView newCodeActionView,
      @NonNull TvIasActionView passwordActionView) {
    this.rootView = rootView;
    this.activationCodeText = activationCodeText;
    this.activationInfoText = activationInfoText;
    this.emailActionView = emailActionView;
    this.newCodeActionView = newCodeActionView;
    this.passwordActionView = passwordActionView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TvSigninStepLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TvSigninStepLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated against the parent without attaching, so its layout params apply. A true
    // attachToParent then needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.tv_signin_step_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TvSigninStepLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Any null lookup breaks out of this block carrying its ID to the throw below. If both
    // activation_info_text and password_action_view are missing, activation_info_text is reported.
    missingId: {
      id = R.id.activation_code_text;
      TextView activationCodeText = ViewBindings.findChildViewById(rootView, id);
      if (activationCodeText == null) {
        break missingId;
      }

      id = R.id.activation_info_text;
      TextView activationInfoText = ViewBindings.findChildViewById(rootView, id);
      if (activationInfoText == null) {
        break missingId;
      }

      id = R.id.email_action_view;
      // The assignment casts the found view to TvIasActionView, so a view of another class throws
      // ClassCastException before the null check runs.
      TvIasActionView emailActionView = ViewBindings.findChildViewById(rootView, id);
      if (emailActionView == null) {
        break missingId;
      }

      id = R.id.new_code_action_view;
      TvIasActionView newCodeActionView = ViewBindings.findChildViewById(rootView, id);
      if (newCodeActionView == null) {
        break missingId;
      }

      id = R.id.password_action_view;
      TvIasActionView passwordActionView = ViewBindings.findChildViewById(rootView, id);
      if (passwordActionView == null) {
        break missingId;
      }

      // All five locals have passed their null checks, so the @NonNull fields hold real views.
      return new TvSigninStepLayoutBinding((LinearLayout) rootView, activationCodeText,
          activationInfoText, emailActionView, newCodeActionView, passwordActionView);
    }
    // Reached only by a break. The numeric ID becomes its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
