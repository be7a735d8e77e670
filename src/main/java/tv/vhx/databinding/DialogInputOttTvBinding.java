/*
 * Binds the input dialog layout, whose RelativeLayout root wraps a blur view, an input container,
 * a custom edit field and a title. inflate builds the tree and bind collects the children by id,
 * throwing a NullPointerException that names the first one missing.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;
import tv.vhx.ui.subscription.utils.CustomEditText;
import tv.vhx.util.ui.BlurView;

public final class DialogInputOttTvBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final BlurView blurView;

  @NonNull
  public final RelativeLayout content;

  @NonNull
  public final ConstraintLayout contentInputContainer;

  @NonNull
  public final CustomEditText inputField;

  @NonNull
  public final TextView title;

  /**
   * The root is passed twice, as rootView and as content, so both fields refer to the same
   * RelativeLayout.
   */
  private DialogInputOttTvBinding(@NonNull RelativeLayout rootView, @NonNull BlurView blurView,
      @NonNull RelativeLayout content, @NonNull ConstraintLayout contentInputContainer,
      @NonNull CustomEditText inputField, @NonNull TextView title) {
    this.rootView = rootView;
    this.blurView = blurView;
    this.content = content;
    this.contentInputContainer = contentInputContainer;
    this.inputField = inputField;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogInputOttTvBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogInputOttTvBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true the parent must be non-null, since addView is then called on it.
    View root = inflater.inflate(R.layout.dialog_input_ott_tv, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks four children; the root view must be a RelativeLayout or the casts throw
   * ClassCastException.
   */
  @NonNull
  public static DialogInputOttTvBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id set for the error below.
    int id;
    missingId: {
      id = R.id.blurView;
      BlurView blurView = ViewBindings.findChildViewById(rootView, id);
      if (blurView == null) {
        break missingId;
      }

      // The root itself serves as content, so it is taken by a cast instead of a child lookup and
      // has no missing-view check that could fail.
      RelativeLayout content = (RelativeLayout) rootView;

      id = R.id.content_input_container;
      ConstraintLayout contentInputContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentInputContainer == null) {
        break missingId;
      }

      id = R.id.input_field;
      CustomEditText inputField = ViewBindings.findChildViewById(rootView, id);
      if (inputField == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new DialogInputOttTvBinding((RelativeLayout) rootView, blurView, content,
          contentInputContainer, inputField, title);
    }
    // If, say, input_field is absent, id still holds that value here and the message names it,
    // even though blurView and the container were already found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
