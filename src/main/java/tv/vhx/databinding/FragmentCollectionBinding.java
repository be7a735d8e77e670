/*
 * Inflates fragment_collection and binds six views under its CoordinatorLayout root. Both inflate
 * overloads end in bind, which looks the views up in a fixed order. It throws a
 * NullPointerException naming the first ID it cannot find. Each found view is cast to its field's
 * type on assignment.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;

import tv.vhx.R;
import tv.vhx.video.ItemContentView;

/**
 * Binds fragment_collection: the collapsing app bar (thumbnail, toolbar, collapsed title, trailer
 * button) over the item's content list.
 */
public final class FragmentCollectionBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final TextView collapsedTitle;

  @NonNull
  public final AppBarLayout collectionAppBarLayout;

  @NonNull
  public final View collectionInfoTrailer;

  @NonNull
  public final ImageView collectionThumb;

  @NonNull
  public final Toolbar collectionToolbar;

  @NonNull
  public final ItemContentView itemContentView;

  private FragmentCollectionBinding(@NonNull CoordinatorLayout rootView,
      @NonNull TextView collapsedTitle, @NonNull AppBarLayout collectionAppBarLayout,
      @NonNull View collectionInfoTrailer, @NonNull ImageView collectionThumb,
      @NonNull Toolbar collectionToolbar, @NonNull ItemContentView itemContentView) {
    this.rootView = rootView;
    this.collapsedTitle = collapsedTitle;
    this.collectionAppBarLayout = collectionAppBarLayout;
    this.collectionInfoTrailer = collectionInfoTrailer;
    this.collectionThumb = collectionThumb;
    this.collectionToolbar = collectionToolbar;
    this.itemContentView = itemContentView;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCollectionBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from the XML.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCollectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters. Attaching is done by hand below, so
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_collection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCollectionBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its ID can be reported below.
    int id;
    missingId: {
      // Lookups go in this order. With both the title and the toolbar missing, the message names
      // collapsed_title.
      id = R.id.collapsed_title;
      TextView collapsedTitle = ViewBindings.findChildViewById(rootView, id);
      if (collapsedTitle == null) {
        break missingId;
      }

      id = R.id.collection_app_bar_layout;
      AppBarLayout collectionAppBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (collectionAppBarLayout == null) {
        break missingId;
      }

      id = R.id.collection_info_trailer;
      // The field is a plain View, so a view of any type under this ID is accepted.
      View collectionInfoTrailer = ViewBindings.findChildViewById(rootView, id);
      if (collectionInfoTrailer == null) {
        break missingId;
      }

      id = R.id.collection_thumb;
      ImageView collectionThumb = ViewBindings.findChildViewById(rootView, id);
      if (collectionThumb == null) {
        break missingId;
      }

      id = R.id.collection_toolbar;
      Toolbar collectionToolbar = ViewBindings.findChildViewById(rootView, id);
      if (collectionToolbar == null) {
        break missingId;
      }

      id = R.id.item_content_view;
      // The ItemContentView is found like the framework views. A view of another class under this
      // ID fails here with ClassCastException.
      ItemContentView itemContentView = ViewBindings.findChildViewById(rootView, id);
      if (itemContentView == null) {
        break missingId;
      }

      // The root must be a CoordinatorLayout. This cast throws otherwise, even after all six
      // lookups have succeeded.
      return new FragmentCollectionBinding((CoordinatorLayout) rootView, collapsedTitle,
          collectionAppBarLayout, collectionInfoTrailer, collectionThumb, collectionToolbar,
          itemContentView);
    }
    // getResourceName turns the numeric ID into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
