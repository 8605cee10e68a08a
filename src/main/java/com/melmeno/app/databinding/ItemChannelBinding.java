/*
 * Gives typed access to the views of the item_channel layout. Both inflate overloads build the
 * view tree and pass its root to bind. bind looks up five children by id and constructs the
 * binding only if every one is found. Callers that already hold an inflated view can call bind
 * directly.
 */
package com.melmeno.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melmeno.app.R;

/**
 * View Binding para item_channel.xml
 */
public final class ItemChannelBinding implements ViewBinding {
    @NonNull private final FrameLayout rootView;
    @NonNull public final TextView fav;
    @NonNull public final ImageView logo;
    @NonNull public final TextView name;
    @NonNull public final TextView num;
    @NonNull public final LinearLayout row;

    private ItemChannelBinding(@NonNull FrameLayout rootView,
                               @NonNull TextView fav,
                               @NonNull ImageView logo,
                               @NonNull TextView name,
                               @NonNull TextView num,
                               @NonNull LinearLayout row) {
        this.rootView = rootView;
        this.fav = fav;
        this.logo = logo;
        this.name = name;
        this.num = num;
        this.row = row;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() { return rootView; }

    @NonNull
    public static ItemChannelBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemChannelBinding inflate(@NonNull LayoutInflater inflater,
                                             @Nullable ViewGroup parent,
                                             boolean attachToParent) {
        // Inflates detached, so parent only supplies layout params, then attaches by hand. With
        // attachToParent true, parent must be non-null because addView is called on it.
        View root = inflater.inflate(R.layout.item_channel, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ItemChannelBinding bind(@NonNull View rootView) {
        int id;
        // Each step sets id before its lookup, so a break leaves id naming the first missing view.
        // If fav is found but logo is not, the throw reports logo, and name is never looked up.
        missingId: {
            id = R.id.fav;
            TextView fav = ViewBindings.findChildViewById(rootView, id);
            if (fav == null) break missingId;

            id = R.id.logo;
            ImageView logo = ViewBindings.findChildViewById(rootView, id);
            if (logo == null) break missingId;

            id = R.id.name;
            TextView name = ViewBindings.findChildViewById(rootView, id);
            if (name == null) break missingId;

            id = R.id.num;
            TextView num = ViewBindings.findChildViewById(rootView, id);
            if (num == null) break missingId;

            id = R.id.row;
            LinearLayout row = ViewBindings.findChildViewById(rootView, id);
            if (row == null) break missingId;

            // Throws ClassCastException if the layout's root is not a FrameLayout.
            return new ItemChannelBinding((FrameLayout) rootView, fav, logo, name, num, row);
        }
        // getResourceName turns the numeric id into a readable resource name for the message.
        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
}
