/*
 * Binds the TV diagnostics layout: a guideline, a custom action view and sixteen text views.
 * inflate creates the tree from the layout resource and passes the root to bind. bind looks up all
 * eighteen children by id in a fixed order and constructs the binding only if each is found; the
 * first absent one ends the search with a NullPointerException that names its resource. The
 * references are final, so a binding always matches the single tree it was created from.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;
import tv.vhx.ui.subscription.TvIasActionView;

public final class FragmentTvDiagnosticsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Guideline is a ConstraintLayout helper that only positions other views, yet it is still
   * required here, so a layout without it fails to bind.
   */
  @NonNull
  public final Guideline guideline;

  /**
   * Typed as TvIasActionView, so the layout must declare that class under this id; a view of
   * another class there would make the lookup result fail its cast with ClassCastException.
   */
  @NonNull
  public final TvIasActionView loggingButton;

  @NonNull
  public final TextView tvAppVersion;

  @NonNull
  public final TextView tvCodecs;

  @NonNull
  public final TextView tvDeviceId;

  @NonNull
  public final TextView tvEmail;

  @NonNull
  public final TextView tvEmailLabel;

  @NonNull
  public final TextView tvHdcpCapable;

  @NonNull
  public final TextView tvMaxFps;

  @NonNull
  public final TextView tvMaxHeight;

  @NonNull
  public final TextView tvMaxWidth;

  @NonNull
  public final TextView tvModel;

  @NonNull
  public final TextView tvMsg;

  @NonNull
  public final TextView tvNetworkSpeed;

  @NonNull
  public final TextView tvOsVersion;

  /**
   * tvTitle and tvMsg are bound like the other text views; nothing in this class sets any text,
   * which is left to whoever holds the binding.
   */
  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvUserId;

  @NonNull
  public final TextView tvUserIdLabel;

  /**
   * Private so only bind, after checking all eighteen children, can create an instance.
   */
  private FragmentTvDiagnosticsBinding(@NonNull ConstraintLayout rootView,
      @NonNull Guideline guideline, @NonNull TvIasActionView loggingButton,
      @NonNull TextView tvAppVersion, @NonNull TextView tvCodecs, @NonNull TextView tvDeviceId,
      @NonNull TextView tvEmail, @NonNull TextView tvEmailLabel, @NonNull TextView tvHdcpCapable,
      @NonNull TextView tvMaxFps, @NonNull TextView tvMaxHeight, @NonNull TextView tvMaxWidth,
      @NonNull TextView tvModel, @NonNull TextView tvMsg, @NonNull TextView tvNetworkSpeed,
      @NonNull TextView tvOsVersion, @NonNull TextView tvTitle, @NonNull TextView tvUserId,
      @NonNull TextView tvUserIdLabel) {
    this.rootView = rootView;
    this.guideline = guideline;
    this.loggingButton = loggingButton;
    this.tvAppVersion = tvAppVersion;
    this.tvCodecs = tvCodecs;
    this.tvDeviceId = tvDeviceId;
    this.tvEmail = tvEmail;
    this.tvEmailLabel = tvEmailLabel;
    this.tvHdcpCapable = tvHdcpCapable;
    this.tvMaxFps = tvMaxFps;
    this.tvMaxHeight = tvMaxHeight;
    this.tvMaxWidth = tvMaxWidth;
    this.tvModel = tvModel;
    this.tvMsg = tvMsg;
    this.tvNetworkSpeed = tvNetworkSpeed;
    this.tvOsVersion = tvOsVersion;
    this.tvTitle = tvTitle;
    this.tvUserId = tvUserId;
    this.tvUserIdLabel = tvUserIdLabel;
  }

  /**
   * Returns the ConstraintLayout root given to bind.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTvDiagnosticsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater receives parent even when not attaching, so the root gets layout params for it;
   * with attachToParent true, parent must be non-null since addView is called on it.
   */
  @NonNull
  public static FragmentTvDiagnosticsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching afterwards rather than through the inflater keeps the return value the inflated
    // root, which bind needs; inflating with attachToRoot true would return the parent instead.
    View root = inflater.inflate(R.layout.fragment_tv_diagnostics, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a ConstraintLayout, or the cast in the final constructor call throws
   * ClassCastException even after every lookup has passed.
   */
  @NonNull
  public static FragmentTvDiagnosticsBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id set for the error below.
    int id;
    missingId: {
      // Each lookup writes id first; if, for example, tv_codecs and tv_msg were both absent, the
      // search stops at tv_codecs and that is the name in the error.
      id = R.id.guideline;
      Guideline guideline = ViewBindings.findChildViewById(rootView, id);
      if (guideline == null) {
        break missingId;
      }

      id = R.id.logging_button;
      TvIasActionView loggingButton = ViewBindings.findChildViewById(rootView, id);
      if (loggingButton == null) {
        break missingId;
      }

      id = R.id.tv_app_version;
      TextView tvAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvAppVersion == null) {
        break missingId;
      }

      id = R.id.tv_codecs;
      TextView tvCodecs = ViewBindings.findChildViewById(rootView, id);
      if (tvCodecs == null) {
        break missingId;
      }

      id = R.id.tv_device_id;
      TextView tvDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceId == null) {
        break missingId;
      }

      id = R.id.tv_email;
      TextView tvEmail = ViewBindings.findChildViewById(rootView, id);
      if (tvEmail == null) {
        break missingId;
      }

      id = R.id.tv_email_label;
      TextView tvEmailLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvEmailLabel == null) {
        break missingId;
      }

      id = R.id.tv_hdcp_capable;
      TextView tvHdcpCapable = ViewBindings.findChildViewById(rootView, id);
      if (tvHdcpCapable == null) {
        break missingId;
      }

      id = R.id.tv_max_fps;
      TextView tvMaxFps = ViewBindings.findChildViewById(rootView, id);
      if (tvMaxFps == null) {
        break missingId;
      }

      id = R.id.tv_max_height;
      TextView tvMaxHeight = ViewBindings.findChildViewById(rootView, id);
      if (tvMaxHeight == null) {
        break missingId;
      }

      id = R.id.tv_max_width;
      TextView tvMaxWidth = ViewBindings.findChildViewById(rootView, id);
      if (tvMaxWidth == null) {
        break missingId;
      }

      id = R.id.tv_model;
      TextView tvModel = ViewBindings.findChildViewById(rootView, id);
      if (tvModel == null) {
        break missingId;
      }

      id = R.id.tv_msg;
      TextView tvMsg = ViewBindings.findChildViewById(rootView, id);
      if (tvMsg == null) {
        break missingId;
      }

      id = R.id.tv_network_speed;
      TextView tvNetworkSpeed = ViewBindings.findChildViewById(rootView, id);
      if (tvNetworkSpeed == null) {
        break missingId;
      }

      id = R.id.tv_os_version;
      TextView tvOsVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvOsVersion == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tv_user_id;
      TextView tvUserId = ViewBindings.findChildViewById(rootView, id);
      if (tvUserId == null) {
        break missingId;
      }

      id = R.id.tv_user_id_label;
      TextView tvUserIdLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvUserIdLabel == null) {
        break missingId;
      }

      // Reached only after all eighteen lookups returned non-null views.
      return new FragmentTvDiagnosticsBinding((ConstraintLayout) rootView, guideline, loggingButton,
          tvAppVersion, tvCodecs, tvDeviceId, tvEmail, tvEmailLabel, tvHdcpCapable, tvMaxFps,
          tvMaxHeight, tvMaxWidth, tvModel, tvMsg, tvNetworkSpeed, tvOsVersion, tvTitle, tvUserId,
          tvUserIdLabel);
    }
    // Resolves the last attempted id to its package:type/entry name; no partial binding is ever
    // returned.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
