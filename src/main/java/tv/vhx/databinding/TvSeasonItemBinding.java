/*
 * Binds the TV season item layout: a LinearLayout root with an ItemCardView and two TextViews.
 * inflate builds the view tree and hands it to bind. bind finds image_card_view, title and
 * description in that order and either returns a full binding or throws naming the first ID it
 * could not find.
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
import tv.vhx.tv.presenter.ItemCardView;

/**
 * Binds tv_season_item: an episode card with its title and description beside it.
 */
public final class TvSeasonItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as the custom ItemCardView, so the view under image_card_view must be that class or bind
   * throws ClassCastException.
   */
  @NonNull
  public final ItemCardView imageCardView;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView description;

  private TvSeasonItemBinding(@NonNull LinearLayout rootView, @NonNull ItemCardView imageCardView, @NonNull TextView title, @NonNull TextView description) {
    this.rootView = rootView;
    this.imageCardView = imageCardView;
    this.title = title;
    this.description = description;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TvSeasonItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TvSeasonItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent gives layout params only. Adding happens below when attachToParent is true, and
    // then the parent must be non-null.
    View root = inflater.inflate(R.layout.tv_season_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TvSeasonItemBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its ID can be reported below.
    int id;
    missingId: {
      id = R.id.image_card_view;
      ItemCardView imageCardView = ViewBindings.findChildViewById(rootView, id);
      if (imageCardView == null) {
        break missingId;
      }

      id = R.id.title;
      // If the card was found but this title is missing, the thrown message names title, and
      // description is not looked up.
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout, which getRoot then returns.
      return new TvSeasonItemBinding((LinearLayout) rootView, imageCardView, title, description);
    }
    // Reached only through a break, with id still holding the failed ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
