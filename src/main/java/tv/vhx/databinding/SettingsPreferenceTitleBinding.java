/*
 * Binds the settings_preference_title layout, whose root is itself the AppCompatTextView exposed
 * as title. inflate creates the view and passes it to bind, which checks for null and casts; no
 * child lookups occur, so there is no missing-ID path.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import tv.vhx.R;

public final class SettingsPreferenceTitleBinding implements ViewBinding {
  @NonNull
  private final AppCompatTextView rootView;

  /**
   * Same object as rootView: bind assigns the root to both, so changes made through title affect
   * getRoot's view.
   */
  @NonNull
  public final AppCompatTextView title;

  private SettingsPreferenceTitleBinding(@NonNull AppCompatTextView rootView,
      @NonNull AppCompatTextView title) {
    this.rootView = rootView;
    this.title = title;
  }

  @Override
  @NonNull
  public AppCompatTextView getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsPreferenceTitleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsPreferenceTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.settings_preference_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsPreferenceTitleBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws ClassCastException if the root is any view other than an AppCompatTextView.
    AppCompatTextView title = (AppCompatTextView) rootView;

    return new SettingsPreferenceTitleBinding((AppCompatTextView) rootView, title);
  }
}
