/*
 * Inflates comment_box_layout and binds its input, send button and progress bar. Both inflate
 * overloads end in bind, which looks each view up under the root. It fails with a
 * NullPointerException naming the first missing ID. The fields are final and set once, so a
 * binding always refers to the views of one inflated tree.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;

/**
 * Binds comment_box_layout. The root itself carries the comment_box_content id, so it is bound
 * both as the root and as commentBoxContent.
 */
public final class CommentBoxLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout commentBoxContent;

  @NonNull
  public final EditText commentBoxInput;

  @NonNull
  public final Button sendButton;

  @NonNull
  public final ProgressBar sendProgressBar;

  private CommentBoxLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout commentBoxContent, @NonNull EditText commentBoxInput,
      @NonNull Button sendButton, @NonNull ProgressBar sendProgressBar) {
    this.rootView = rootView;
    this.commentBoxContent = commentBoxContent;
    this.commentBoxInput = commentBoxInput;
    this.sendButton = sendButton;
    this.sendProgressBar = sendProgressBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CommentBoxLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from the XML.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CommentBoxLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only to build the root's layout parameters, and attaching is done by
    // hand below. So attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.comment_box_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CommentBoxLayoutBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its ID can be reported below.
    int id;
    missingId: {
      // The root is taken by cast, not by lookup. A root that is not a LinearLayout throws
      // ClassCastException here.
      LinearLayout commentBoxContent = (LinearLayout) rootView;

      // The lookups run in this order. With several views absent, the exception names
      // comment_box_input first.
      id = R.id.comment_box_input;
      EditText commentBoxInput = ViewBindings.findChildViewById(rootView, id);
      if (commentBoxInput == null) {
        break missingId;
      }

      id = R.id.send_button;
      Button sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      id = R.id.send_progress_bar;
      ProgressBar sendProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (sendProgressBar == null) {
        break missingId;
      }

      return new CommentBoxLayoutBinding((LinearLayout) rootView, commentBoxContent,
          commentBoxInput, sendButton, sendProgressBar);
    }
    // getResourceName turns the numeric ID into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
