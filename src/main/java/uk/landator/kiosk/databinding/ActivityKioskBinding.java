/*
 * Gives typed access to the kiosk screen's views: a swipe-to-refresh container and an error panel
 * with a title, a body, a retry button and a diagnostics button. inflate builds the tree from
 * R.layout.activity_kiosk and hands it to bind. bind finds each child by id and returns a binding,
 * or throws naming the first id missing.
 */
package uk.landator.kiosk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import uk.landator.kiosk.R;

public final class ActivityKioskBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView errorBody;

  @NonNull
  public final Button errorDiagnostics;

  @NonNull
  public final LinearLayout errorPanel;

  @NonNull
  public final Button errorRetry;

  @NonNull
  public final TextView errorTitle;

  /**
   * Same object as rootView; bind takes it from the root view itself rather than from an id
   * lookup.
   */
  @NonNull
  public final FrameLayout root;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  private ActivityKioskBinding(@NonNull FrameLayout rootView, @NonNull TextView errorBody,
      @NonNull Button errorDiagnostics, @NonNull LinearLayout errorPanel,
      @NonNull Button errorRetry, @NonNull TextView errorTitle, @NonNull FrameLayout root,
      @NonNull SwipeRefreshLayout swipeRefresh) {
    this.rootView = rootView;
    this.errorBody = errorBody;
    this.errorDiagnostics = errorDiagnostics;
    this.errorPanel = errorPanel;
    this.errorRetry = errorRetry;
    this.errorTitle = errorTitle;
    this.root = root;
    this.swipeRefresh = swipeRefresh;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityKioskBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no container layout params and stays detached until the caller
    // adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityKioskBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching lets parent supply the root's layout params.
    // parent must be non-null whenever attachToParent is true, since addView is called on it.
    View root = inflater.inflate(R.layout.activity_kiosk, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityKioskBinding bind(@NonNull View rootView) {
    // Generated binding: each lookup records its id so a missing view can be reported by name.
    int id;
    // A break leaves id holding the failed lookup and skips the return, so the error path reports
    // only the first missing view in this order.
    missingId: {
      id = R.id.errorBody;
      TextView errorBody = ViewBindings.findChildViewById(rootView, id);
      if (errorBody == null) {
        break missingId;
      }

      id = R.id.errorDiagnostics;
      Button errorDiagnostics = ViewBindings.findChildViewById(rootView, id);
      if (errorDiagnostics == null) {
        break missingId;
      }

      id = R.id.errorPanel;
      LinearLayout errorPanel = ViewBindings.findChildViewById(rootView, id);
      if (errorPanel == null) {
        break missingId;
      }

      id = R.id.errorRetry;
      Button errorRetry = ViewBindings.findChildViewById(rootView, id);
      if (errorRetry == null) {
        break missingId;
      }

      id = R.id.errorTitle;
      TextView errorTitle = ViewBindings.findChildViewById(rootView, id);
      if (errorTitle == null) {
        break missingId;
      }

      // The root needs no lookup because rootView is the layout's own top view. The cast throws
      // ClassCastException if that view is not a FrameLayout.
      FrameLayout root = (FrameLayout) rootView;

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      return new ActivityKioskBinding((FrameLayout) rootView, errorBody, errorDiagnostics,
          errorPanel, errorRetry, errorTitle, root, swipeRefresh);
    }
    // getResourceName maps the numeric id back to its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
