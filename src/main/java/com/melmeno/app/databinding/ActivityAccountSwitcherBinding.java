/*
 * Binds the account-switcher layout to typed fields. inflate builds the view tree and passes its
 * root to bind, which finds the add button and the RecyclerView by ID and stores them with the
 * LinearLayout root in a new instance. A layout lacking either child makes bind throw rather than
 * return a partial binding.
 */
package com.melmeno.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melmeno.app.R;

public final class ActivityAccountSwitcherBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnAdd;

  @NonNull
  public final RecyclerView list;

  private ActivityAccountSwitcherBinding(@NonNull LinearLayout rootView, @NonNull TextView btnAdd,
      @NonNull RecyclerView list) {
    this.rootView = rootView;
    this.btnAdd = btnAdd;
    this.list = list;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAccountSwitcherBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAccountSwitcherBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false lets the parent supply layout params without attaching the root. The addView
    // below does the attaching, so a true flag needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_account_switcher, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAccountSwitcherBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.btn_add;
      TextView btnAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnAdd == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type fails here
      // with ClassCastException.
      return new ActivityAccountSwitcherBinding((LinearLayout) rootView, btnAdd, list);
    }
    // Reached only through a break, so id still holds the ID that was not found; a missing list
    // gives a message ending in id/list.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
