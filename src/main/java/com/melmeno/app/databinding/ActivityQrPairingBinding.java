/*
 * Holds typed references to the retry button, QR image and status text of activity_qr_pairing.
 * Both inflate overloads build the layout and pass its root to bind. bind looks up each view by id
 * and throws if any is absent, so a binding exists only when all three views were found. getRoot
 * returns the LinearLayout root.
 */
package com.melmeno.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melmeno.app.R;

/**
 * Handles for activity_qr_pairing with a LinearLayout root. Every view is required.
 */
public final class ActivityQrPairingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnRetry;

  @NonNull
  public final ImageView qrImage;

  @NonNull
  public final TextView status;

  private ActivityQrPairingBinding(@NonNull LinearLayout rootView, @NonNull TextView btnRetry,
      @NonNull ImageView qrImage, @NonNull TextView status) {
    this.rootView = rootView;
    this.btnRetry = btnRetry;
    this.qrImage = qrImage;
    this.status = status;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityQrPairingBinding inflate(@NonNull LayoutInflater inflater) {
    // For setContentView use: no parent is given and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityQrPairingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A given parent still supplies layout params while inflating; the root is added to it only
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_qr_pairing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityQrPairingBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      // Views are checked in the order btn_retry, qr_image, status. If several are missing, the
      // error names only the first of them.
      id = R.id.btn_retry;
      TextView btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.qr_image;
      ImageView qrImage = ViewBindings.findChildViewById(rootView, id);
      if (qrImage == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      // The cast expects the layout's root to be a LinearLayout; any other root type makes it
      // throw ClassCastException.
      return new ActivityQrPairingBinding((LinearLayout) rootView, btnRetry, qrImage, status);
    }
    // getResourceName turns the failing numeric id into its full resource name, so the message
    // ends in a name such as id/qr_image.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
