/*
 * Binds the ten named views of the activity_login layout, whose root is a ScrollView: two EditText
 * inputs, username and password, a ProgressBar, two LinearLayout containers and five TextView
 * controls. inflate creates the tree and hands it to bind. bind checks each id in alphabetical
 * field order and returns a binding only if all ten are present; otherwise it throws a
 * NullPointerException naming the first id not found. The fields are final and public, so callers
 * use the views directly without further lookups.
 */
package com.melmeno.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melmeno.app.R;

public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView btnCode;

  @NonNull
  public final TextView btnDemo;

  @NonNull
  public final TextView btnLogin;

  @NonNull
  public final TextView btnQr;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final EditText password;

  @NonNull
  public final LinearLayout savedAccounts;

  @NonNull
  public final LinearLayout savedSection;

  @NonNull
  public final TextView togglePassword;

  @NonNull
  public final EditText username;

  /**
   * Called only from bind, with lookups that were each checked against null, so none of the ten
   * fields can hold null.
   */
  private ActivityLoginBinding(@NonNull ScrollView rootView, @NonNull TextView btnCode,
      @NonNull TextView btnDemo, @NonNull TextView btnLogin, @NonNull TextView btnQr,
      @NonNull ProgressBar loading, @NonNull EditText password,
      @NonNull LinearLayout savedAccounts, @NonNull LinearLayout savedSection,
      @NonNull TextView togglePassword, @NonNull EditText username) {
    this.rootView = rootView;
    this.btnCode = btnCode;
    this.btnDemo = btnDemo;
    this.btnLogin = btnLogin;
    this.btnQr = btnQr;
    this.loading = loading;
    this.password = password;
    this.savedAccounts = savedAccounts;
    this.savedSection = savedSection;
    this.togglePassword = togglePassword;
    this.username = username;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the root's layout attributes are not
    // resolved against any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attaching through addView afterwards keeps the
    // return value of inflate equal to the ScrollView root.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    // When true, parent must not be null, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      // Worked case: if btn_code, btn_demo and btn_login are present but btn_qr is absent, three
      // lookups succeed, id becomes R.id.btn_qr, the break fires, and the message ends with the
      // resource name for btn_qr.
      id = R.id.btn_code;
      TextView btnCode = ViewBindings.findChildViewById(rootView, id);
      if (btnCode == null) {
        break missingId;
      }

      id = R.id.btn_demo;
      TextView btnDemo = ViewBindings.findChildViewById(rootView, id);
      if (btnDemo == null) {
        break missingId;
      }

      id = R.id.btn_login;
      TextView btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btn_qr;
      TextView btnQr = ViewBindings.findChildViewById(rootView, id);
      if (btnQr == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.password;
      EditText password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) {
        break missingId;
      }

      id = R.id.saved_accounts;
      LinearLayout savedAccounts = ViewBindings.findChildViewById(rootView, id);
      if (savedAccounts == null) {
        break missingId;
      }

      id = R.id.saved_section;
      LinearLayout savedSection = ViewBindings.findChildViewById(rootView, id);
      if (savedSection == null) {
        break missingId;
      }

      id = R.id.toggle_password;
      TextView togglePassword = ViewBindings.findChildViewById(rootView, id);
      if (togglePassword == null) {
        break missingId;
      }

      id = R.id.username;
      EditText username = ViewBindings.findChildViewById(rootView, id);
      if (username == null) {
        break missingId;
      }

      // The ScrollView cast happens only after all ten lookups; a root of a different class fails
      // here with ClassCastException.
      return new ActivityLoginBinding((ScrollView) rootView, btnCode, btnDemo, btnLogin, btnQr,
          loading, password, savedAccounts, savedSection, togglePassword, username);
    }
    // The id left by the break is converted to its package:id/entry name, so the thrown message
    // names the view instead of showing a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
