/*
 * Holds typed references to the views of the fragment_tv_parental_gate layout so callers reach
 * them without repeated findViewById calls. The inflate overloads create the view tree from the
 * layout resource and hand it to bind, which looks up each required child by ID and builds the
 * holder through the private constructor. Each public field is final and is set once in that
 * constructor, so every reference stays tied to the tree it was bound from. If any required child
 * is absent, bind throws instead of returning a partial binding.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;
import tv.vhx.ui.subscription.TvIasActionView;

public final class FragmentTvParentalGateBinding implements ViewBinding {
  /**
   * Top-level view of the bound tree, returned by getRoot; bind casts the passed view to
   * ConstraintLayout, so a layout with another root type fails with ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView logo;

  /**
   * Not looked up by ID: bind assigns the root view itself here, so this field and getRoot return
   * the same object.
   */
  @NonNull
  public final ConstraintLayout newAccountLayout;

  @NonNull
  public final TvIasActionView option01Button;

  @NonNull
  public final TvIasActionView option02Button;

  @NonNull
  public final TvIasActionView option03Button;

  @NonNull
  public final TvIasActionView option04Button;

  @NonNull
  public final TextView titleTextView;

  @NonNull
  public final TvIasActionView tryAgainButton;

  @NonNull
  public final TextView tryAgainTextView;

  @NonNull
  public final TextView tvAskYourParents;

  @NonNull
  public final TextView tvQuestion;

  @NonNull
  public final ConstraintLayout wrongAnswerContainer;

  @NonNull
  public final TextView wrongAnswerTextView;

  /**
   * Only bind calls this, after every lookup has succeeded, which is why all arguments can be
   * declared non-null.
   */
  private FragmentTvParentalGateBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView logo, @NonNull ConstraintLayout newAccountLayout,
      @NonNull TvIasActionView option01Button, @NonNull TvIasActionView option02Button,
      @NonNull TvIasActionView option03Button, @NonNull TvIasActionView option04Button,
      @NonNull TextView titleTextView, @NonNull TvIasActionView tryAgainButton,
      @NonNull TextView tryAgainTextView, @NonNull TextView tvAskYourParents,
      @NonNull TextView tvQuestion, @NonNull ConstraintLayout wrongAnswerContainer,
      @NonNull TextView wrongAnswerTextView) {
    this.rootView = rootView;
    this.logo = logo;
    this.newAccountLayout = newAccountLayout;
    this.option01Button = option01Button;
    this.option02Button = option02Button;
    this.option03Button = option03Button;
    this.option04Button = option04Button;
    this.titleTextView = titleTextView;
    this.tryAgainButton = tryAgainButton;
    this.tryAgainTextView = tryAgainTextView;
    this.tvAskYourParents = tvAskYourParents;
    this.tvQuestion = tvQuestion;
    this.wrongAnswerContainer = wrongAnswerContainer;
    this.wrongAnswerTextView = wrongAnswerTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root gets no layout params from a container and is not
   * attached anywhere.
   */
  @NonNull
  public static FragmentTvParentalGateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTvParentalGateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false even when attaching, so the inflater returns the layout's
    // own root rather than the parent; the parent still supplies layout params, and the addView
    // below does the attaching.
    View root = inflater.inflate(R.layout.fragment_tv_parental_gate, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTvParentalGateBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its ID can be reported below.
    int id;
    // Each step stores the ID in id before its lookup, so when a break leaves the block, id names
    // the view that was missing; lookups run in field order, so only the first absent view is
    // reported.
    missingId: {
      id = R.id.logo;
      AppCompatImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      // The root itself is used here without a lookup; the cast throws ClassCastException if the
      // root is not a ConstraintLayout.
      ConstraintLayout newAccountLayout = (ConstraintLayout) rootView;

      id = R.id.option_01_button;
      TvIasActionView option01Button = ViewBindings.findChildViewById(rootView, id);
      if (option01Button == null) {
        break missingId;
      }

      id = R.id.option_02_button;
      TvIasActionView option02Button = ViewBindings.findChildViewById(rootView, id);
      if (option02Button == null) {
        break missingId;
      }

      id = R.id.option_03_button;
      TvIasActionView option03Button = ViewBindings.findChildViewById(rootView, id);
      if (option03Button == null) {
        break missingId;
      }

      id = R.id.option_04_button;
      TvIasActionView option04Button = ViewBindings.findChildViewById(rootView, id);
      if (option04Button == null) {
        break missingId;
      }

      id = R.id.title_text_view;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      id = R.id.try_again_button;
      TvIasActionView tryAgainButton = ViewBindings.findChildViewById(rootView, id);
      if (tryAgainButton == null) {
        break missingId;
      }

      id = R.id.try_again_text_view;
      TextView tryAgainTextView = ViewBindings.findChildViewById(rootView, id);
      if (tryAgainTextView == null) {
        break missingId;
      }

      id = R.id.tv_ask_your_parents;
      TextView tvAskYourParents = ViewBindings.findChildViewById(rootView, id);
      if (tvAskYourParents == null) {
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

      return new FragmentTvParentalGateBinding((ConstraintLayout) rootView, logo, newAccountLayout,
          option01Button, option02Button, option03Button, option04Button, titleTextView,
          tryAgainButton, tryAgainTextView, tvAskYourParents, tvQuestion, wrongAnswerContainer,
          wrongAnswerTextView);
    }
    // getResourceName turns the numeric ID into its package:type/entry name, so a failed title
    // lookup is reported by its title_text_view entry name rather than by an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
