/*
 * Binds the TV search screen, a FrameLayout holding a search bar, error and results containers,
 * and two included sub-layouts. bind checks the five IDs in order. For empty_layout and spinner it
 * hands the found view to that sub-layout's own binding, so those fields hold nested bindings
 * rather than raw views. A missing ID stops the walk and is reported by name; later IDs are not
 * checked.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;
import tv.vhx.tv.home.search.TvSearchBar;

public final class FragmentTvSearchBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * A nested binding, built in bind from the view found under empty_layout. Its inner views are
   * reached through this object.
   */
  @NonNull
  public final ViewTvSearchEmptyBinding emptyLayout;

  @NonNull
  public final FrameLayout errorContainer;

  @NonNull
  public final FrameLayout resultsContainer;

  @NonNull
  public final TvSearchBar searchBar;

  /**
   * Like emptyLayout, a nested binding built from the view found under the spinner ID.
   */
  @NonNull
  public final ViewTvSpinnerBinding spinner;

  private FragmentTvSearchBinding(@NonNull FrameLayout rootView,
      @NonNull ViewTvSearchEmptyBinding emptyLayout, @NonNull FrameLayout errorContainer,
      @NonNull FrameLayout resultsContainer, @NonNull TvSearchBar searchBar,
      @NonNull ViewTvSpinnerBinding spinner) {
    this.rootView = rootView;
    this.emptyLayout = emptyLayout;
    this.errorContainer = errorContainer;
    this.resultsContainer = resultsContainer;
    this.searchBar = searchBar;
    this.spinner = spinner;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTvSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTvSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated against the parent without attaching, so the parent only supplies layout params
    // unless attachToParent asks for addView below.
    View root = inflater.inflate(R.layout.fragment_tv_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTvSearchBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.empty_layout;
      // Looked up as a plain View because only its ID is checked here. The typed access comes from
      // wrapping it on the next line.
      View emptyLayout = ViewBindings.findChildViewById(rootView, id);
      if (emptyLayout == null) {
        break missingId;
      }
      // The nested bind runs before errorContainer is looked up, so it works on the included view
      // as soon as that view is found.
      ViewTvSearchEmptyBinding binding_emptyLayout = ViewTvSearchEmptyBinding.bind(emptyLayout);

      id = R.id.errorContainer;
      FrameLayout errorContainer = ViewBindings.findChildViewById(rootView, id);
      if (errorContainer == null) {
        break missingId;
      }

      id = R.id.results_container;
      FrameLayout resultsContainer = ViewBindings.findChildViewById(rootView, id);
      if (resultsContainer == null) {
        break missingId;
      }

      id = R.id.search_bar;
      // findChildViewById returns the type it is assigned to. If the view under search_bar is not
      // a TvSearchBar, this line throws ClassCastException instead of breaking to the missing-ID
      // message.
      TvSearchBar searchBar = ViewBindings.findChildViewById(rootView, id);
      if (searchBar == null) {
        break missingId;
      }

      id = R.id.spinner;
      View spinner = ViewBindings.findChildViewById(rootView, id);
      if (spinner == null) {
        break missingId;
      }
      ViewTvSpinnerBinding binding_spinner = ViewTvSpinnerBinding.bind(spinner);

      // Receives the two nested bindings, not the raw included views, along with the three direct
      // views.
      return new FragmentTvSearchBinding((FrameLayout) rootView, binding_emptyLayout,
          errorContainer, resultsContainer, searchBar, binding_spinner);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
