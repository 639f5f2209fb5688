/*
 * Binds the dialog_comment layout. bind finds an EditText, two LinearLayouts, a TabHost, a WebView
 * and the framework tab strip and content frame beneath the LinearLayout root. inflate builds the
 * layout and passes the root to bind. Construction succeeds only when all seven views are found;
 * otherwise the first missing one is named in a NullPointerException.
 */
package com.synolor.arke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.synolor.arke.R;

public final class DialogCommentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText commentEdit;

  @NonNull
  public final LinearLayout commentTabEdit;

  @NonNull
  public final LinearLayout commentTabView;

  /**
   * The binding only stores this reference and never calls setup on it, so the caller must do so
   * before adding tabs.
   */
  @NonNull
  public final TabHost commentTabhost;

  @NonNull
  public final WebView commentView;

  @NonNull
  public final FrameLayout tabcontent;

  @NonNull
  public final TabWidget tabs;

  private DialogCommentBinding(@NonNull LinearLayout rootView, @NonNull EditText commentEdit,
      @NonNull LinearLayout commentTabEdit, @NonNull LinearLayout commentTabView,
      @NonNull TabHost commentTabhost, @NonNull WebView commentView,
      @NonNull FrameLayout tabcontent, @NonNull TabWidget tabs) {
    this.rootView = rootView;
    this.commentEdit = commentEdit;
    this.commentTabEdit = commentTabEdit;
    this.commentTabView = commentTabView;
    this.commentTabhost = commentTabhost;
    this.commentView = commentView;
    this.tabcontent = tabcontent;
    this.tabs = tabs;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCommentBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCommentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done by hand below, and a true attachToParent with a null parent throws at
    // addView.
    View root = inflater.inflate(R.layout.dialog_comment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCommentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // Lookup order is comment_edit, comment_tab_edit, comment_tab_view, comment_tabhost,
    // comment_view, tabcontent, tabs, and only the first absent one is reported.
    missingId: {
      id = R.id.comment_edit;
      EditText commentEdit = ViewBindings.findChildViewById(rootView, id);
      if (commentEdit == null) {
        break missingId;
      }

      id = R.id.comment_tab_edit;
      LinearLayout commentTabEdit = ViewBindings.findChildViewById(rootView, id);
      if (commentTabEdit == null) {
        break missingId;
      }

      id = R.id.comment_tab_view;
      LinearLayout commentTabView = ViewBindings.findChildViewById(rootView, id);
      if (commentTabView == null) {
        break missingId;
      }

      id = R.id.comment_tabhost;
      TabHost commentTabhost = ViewBindings.findChildViewById(rootView, id);
      if (commentTabhost == null) {
        break missingId;
      }

      id = R.id.comment_view;
      WebView commentView = ViewBindings.findChildViewById(rootView, id);
      if (commentView == null) {
        break missingId;
      }

      // These two lookups use framework ids from android.R, not the app's R, because TabHost
      // locates its tab strip and content frame by exactly android.R.id.tabs and
      // android.R.id.tabcontent. Renaming them in the layout would break both this lookup and the
      // TabHost. getResourceName then reports them under the android package.
      id = android.R.id.tabcontent;
      FrameLayout tabcontent = ViewBindings.findChildViewById(rootView, id);
      if (tabcontent == null) {
        break missingId;
      }

      id = android.R.id.tabs;
      TabWidget tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      // The root must be a LinearLayout; otherwise this throws ClassCastException.
      return new DialogCommentBinding((LinearLayout) rootView, commentEdit, commentTabEdit,
          commentTabView, commentTabhost, commentView, tabcontent, tabs);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
