/*
 * Binds the parental-gate layout: four option views, several text views and a wrong-answer
 * container with its message. inflate builds the view tree from the layout resource and passes its
 * root to bind, which looks up each child by id in a fixed order. Only when all ten are present
 * does bind construct the binding; otherwise it throws a NullPointerException naming the first
 * absent view. The fields are final, so a binding stays tied to the one tree it was created from.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;

public final class FragmentParentalGateBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The four option views are separate fields in layout id order, option_01 through option_04;
   * nothing in this class groups them into a list.
   */
  @NonNull
  public final AppCompatTextView option01Button;

  @NonNull
  public final AppCompatTextView option02Button;

  @NonNull
  public final AppCompatTextView option03Button;

  @NonNull
  public final AppCompatTextView option04Button;

  @NonNull
  public final TextView titleTextView;

  @NonNull
  public final TextView tryAgainTextView;

  @NonNull
  public final TextView tv01;

  @NonNull
  public final TextView tvQuestion;

  /**
   * A child container distinct from the root, though both are ConstraintLayout; only rootView is
   * the top of the tree.
   */
  @NonNull
  public final ConstraintLayout wrongAnswerContainer;

  @NonNull
  public final TextView wrongAnswerTextView;

  /**
   * Private so every instance comes from bind after all ten lookups have succeeded.
   */
  private FragmentParentalGateBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatTextView option01Button, @NonNull AppCompatTextView option02Button,
      @NonNull AppCompatTextView option03Button, @NonNull AppCompatTextView option04Button,
      @NonNull TextView titleTextView, @NonNull TextView tryAgainTextView, @NonNull TextView tv01,
      @NonNull TextView tvQuestion, @NonNull ConstraintLayout wrongAnswerContainer,
      @NonNull TextView wrongAnswerTextView) {
    this.rootView = rootView;
    this.option01Button = option01Button;
    this.option02Button = option02Button;
    this.option03Button = option03Button;
    this.option04Button = option04Button;
    this.titleTextView = titleTextView;
    this.tryAgainTextView = tryAgainTextView;
    this.tv01 = tv01;
    this.tvQuestion = tvQuestion;
    this.wrongAnswerContainer = wrongAnswerContainer;
    this.wrongAnswerTextView = wrongAnswerTextView;
  }

  /**
   * Gives back the root as a ConstraintLayout, the same object passed to bind.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentParentalGateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null because addView is called on it; the
   * inflater still receives parent so the root gets layout params suited to it.
   */
  @NonNull
  public static FragmentParentalGateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_parental_gate, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root must be a ConstraintLayout; any other type makes the final cast throw
   * ClassCastException after all lookups pass.
   */
  @NonNull
  public static FragmentParentalGateBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id set for the error below.
    int id;
    missingId: {
      // Lookups run in this order, so when several views are absent the error names the earliest
      // one, for example option_02_button before tv_question.
      id = R.id.option_01_button;
      AppCompatTextView option01Button = ViewBindings.findChildViewById(rootView, id);
      if (option01Button == null) {
        break missingId;
      }

      id = R.id.option_02_button;
      AppCompatTextView option02Button = ViewBindings.findChildViewById(rootView, id);
      if (option02Button == null) {
        break missingId;
      }

      id = R.id.option_03_button;
      AppCompatTextView option03Button = ViewBindings.findChildViewById(rootView, id);
      if (option03Button == null) {
        break missingId;
      }

      id = R.id.option_04_button;
      AppCompatTextView option04Button = ViewBindings.findChildViewById(rootView, id);
      if (option04Button == null) {
        break missingId;
      }

      id = R.id.title_text_view;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      id = R.id.try_again_text_view;
      TextView tryAgainTextView = ViewBindings.findChildViewById(rootView, id);
      if (tryAgainTextView == null) {
        break missingId;
      }

      id = R.id.tv01;
      TextView tv01 = ViewBindings.findChildViewById(rootView, id);
      if (tv01 == null) {
        break missingId;
      }

      id = R.id.tv_question;
      TextView tvQuestion = ViewBindings.findChildViewById(rootView, id);
      if (tvQuestion == null) {
        break missingId;
      }

      id = R.id.wrong_answer_container;
      ConstraintLayout wrongAnswerContainer = ViewBindings.findChildViewById(rootView, id);
      if (wrongAnswerContainer == null) {
        break missingId;
      }

      id = R.id.wrong_answer_text_view;
      TextView wrongAnswerTextView = ViewBindings.findChildViewById(rootView, id);
      if (wrongAnswerTextView == null) {
        break missingId;
      }

      return new FragmentParentalGateBinding((ConstraintLayout) rootView, option01Button,
          option02Button, option03Button, option04Button, titleTextView, tryAgainTextView, tv01,
          tvQuestion, wrongAnswerContainer, wrongAnswerTextView);
    }
    // The failed id is turned into its full resource name, with package, type and entry, for the
    // message below.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
