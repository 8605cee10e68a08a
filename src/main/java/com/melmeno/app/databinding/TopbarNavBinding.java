/*
 * Binds the topbar_nav layout's btn_back and btn_home TextViews under a LinearLayout root. inflate
 * builds the views and delegates to bind. bind requires both ids to be present and throws
 * NullPointerException naming the first one that is missing.
 */
package com.melmeno.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melmeno.app.R;

/**
 * View Binding para topbar_nav.xml
 */
public final class TopbarNavBinding implements ViewBinding {
    @NonNull private final LinearLayout rootView;
    @NonNull public final TextView btnBack;
    @NonNull public final TextView btnHome;

    private TopbarNavBinding(@NonNull LinearLayout rootView,
                             @NonNull TextView btnBack,
                             @NonNull TextView btnHome) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.btnHome = btnHome;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() { return rootView; }

    @NonNull
    public static TopbarNavBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static TopbarNavBinding inflate(@NonNull LayoutInflater inflater,
                                           @Nullable ViewGroup parent,
                                           boolean attachToParent) {
        // Always inflates unattached. When attachToParent is true, parent must be non-null, since
        // addView is called on it directly.
        View root = inflater.inflate(R.layout.topbar_nav, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static TopbarNavBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // Checks btn_back first. If both views are missing, the exception names btn_back,
            // because the break happens before id moves to btn_home.
            id = R.id.btn_back;
            TextView btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) break missingId;

            id = R.id.btn_home;
            TextView btnHome = ViewBindings.findChildViewById(rootView, id);
            if (btnHome == null) break missingId;

            // Casting to LinearLayout throws ClassCastException for a layout with a different root
            // type.
            return new TopbarNavBinding((LinearLayout) rootView, btnBack, btnHome);
        }
        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
}
