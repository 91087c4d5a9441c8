/*
 * Gives typed access to the diagnostics screen's views. inflate builds the tree from
 * R.layout.activity_diagnostics and passes it to bind. bind finds the three buttons, the rows
 * container and the two verdict texts by id, then either returns a binding holding them all or
 * throws naming the first id it could not find.
 */
package uk.landator.kiosk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import uk.landator.kiosk.R;

public final class ActivityDiagnosticsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button close;

  @NonNull
  public final Button copy;

  @NonNull
  public final Button rerun;

  @NonNull
  public final LinearLayout rows;

  @NonNull
  public final TextView verdict;

  @NonNull
  public final TextView verdictDetail;

  /**
   * Private, so every instance comes from bind after all six views were found.
   */
  private ActivityDiagnosticsBinding(@NonNull LinearLayout rootView, @NonNull Button close,
      @NonNull Button copy, @NonNull Button rerun, @NonNull LinearLayout rows,
      @NonNull TextView verdict, @NonNull TextView verdictDetail) {
    this.rootView = rootView;
    this.close = close;
    this.copy = copy;
    this.rerun = rerun;
    this.rows = rows;
    this.verdict = verdict;
    this.verdictDetail = verdictDetail;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDiagnosticsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDiagnosticsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching lets parent supply the root's layout params.
    // Attachment is done below, so parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_diagnostics, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDiagnosticsBinding bind(@NonNull View rootView) {
    // Generated binding: each lookup records its id so a missing view can be reported by name.
    int id;
    // A break leaves id holding the failed lookup and skips the return, so only the first missing
    // view in this order is reported.
    missingId: {
      id = R.id.close;
      Button close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.copy;
      Button copy = ViewBindings.findChildViewById(rootView, id);
      if (copy == null) {
        break missingId;
      }

      id = R.id.rerun;
      Button rerun = ViewBindings.findChildViewById(rootView, id);
      if (rerun == null) {
        break missingId;
      }

      id = R.id.rows;
      LinearLayout rows = ViewBindings.findChildViewById(rootView, id);
      if (rows == null) {
        break missingId;
      }

      id = R.id.verdict;
      TextView verdict = ViewBindings.findChildViewById(rootView, id);
      if (verdict == null) {
        break missingId;
      }

      id = R.id.verdictDetail;
      TextView verdictDetail = ViewBindings.findChildViewById(rootView, id);
      if (verdictDetail == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's top view is not a LinearLayout.
      return new ActivityDiagnosticsBinding((LinearLayout) rootView, close, copy, rerun, rows,
          verdict, verdictDetail);
    }
    // getResourceName turns the numeric id into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
