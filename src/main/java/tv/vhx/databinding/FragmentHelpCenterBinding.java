/*
 * Inflates or wraps the help center layout and exposes its LinearLayout root and five child views
 * as final fields. Both inflate overloads end in bind. bind looks up each required ID in a fixed
 * order and either builds the binding or throws, naming the first ID it did not find. The private
 * constructor is only reached after every lookup succeeds, so a binding that exists holds all five
 * views.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;

/**
 * Binds fragment_help_center: the toolbar, the article list and its loading view inside the
 * container the network error overlay covers, and the contact support button.
 */
public final class FragmentHelpCenterBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the view it is given to LinearLayout, so a root of any other
   * type fails with a ClassCastException before any binding exists.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView contactSupportButton;

  @NonNull
  public final FrameLayout container;

  @NonNull
  public final RecyclerView helpCenterArticleList;

  @NonNull
  public final ProgressBar loadingView;

  @NonNull
  public final Toolbar toolbar;

  private FragmentHelpCenterBinding(@NonNull LinearLayout rootView,
      @NonNull TextView contactSupportButton, @NonNull FrameLayout container,
      @NonNull RecyclerView helpCenterArticleList, @NonNull ProgressBar loadingView,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.contactSupportButton = contactSupportButton;
    this.container = container;
    this.helpCenterArticleList = helpCenterArticleList;
    this.loadingView = loadingView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHelpCenterBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching. The root then gets no layout params from a
    // parent until a caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHelpCenterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attach set to false so the root can take its layout params from
    // the parent, while adding it stays under this method's control. When attachToParent is true,
    // parent must be non-null, because addView is called on it.
    View root = inflater.inflate(R.layout.fragment_help_center, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHelpCenterBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this labelled block with id still holding the ID that failed.
    // Checks run in field order, so if both container and toolbar are missing, only container is
    // reported.
    missingId: {
      id = R.id.contact_support_button;
      TextView contactSupportButton = ViewBindings.findChildViewById(rootView, id);
      if (contactSupportButton == null) {
        break missingId;
      }

      id = R.id.container;
      FrameLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.help_center_article_list;
      RecyclerView helpCenterArticleList = ViewBindings.findChildViewById(rootView, id);
      if (helpCenterArticleList == null) {
        break missingId;
      }

      id = R.id.loading_view;
      ProgressBar loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all five lookups returned non-null, which keeps the @NonNull fields
      // truthful.
      return new FragmentHelpCenterBinding((LinearLayout) rootView, contactSupportButton, container,
          helpCenterArticleList, loadingView, toolbar);
    }
    // Reached only through a break. The numeric ID is turned into its full resource name so the
    // message says which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
