/*
 * Binds the item_poster layout's name text and poster image. inflate builds the views and calls
 * bind. bind requires both children, and a FrameLayout root, before it constructs the binding.
 */
package com.melmeno.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melmeno.app.R;

public final class ItemPosterBinding implements ViewBinding {
    /**
     * Fields are final and set only by the private constructor, which bind calls after both
     * lookups succeed.
     */
    @NonNull private final FrameLayout rootView;
    @NonNull public final TextView name;
    @NonNull public final ImageView poster;

    private ItemPosterBinding(@NonNull FrameLayout rootView,
                              @NonNull TextView name,
                              @NonNull ImageView poster) {
        this.rootView = rootView;
        this.name = name;
        this.poster = poster;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() { return rootView; }

    @NonNull
    public static ItemPosterBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemPosterBinding inflate(@NonNull LayoutInflater inflater,
                                            @Nullable ViewGroup parent,
                                            boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_poster, parent, false);
        // Only adds to parent when asked; with attachToParent true and a null parent, addView
        // throws NullPointerException.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ItemPosterBinding bind(@NonNull View rootView) {
        // If name is missing, id is still R.id.name when the break jumps out, so the message names
        // that view.
        int id = R.id.name;
        missingId: {
            TextView name = ViewBindings.findChildViewById(rootView, id);
            if (name == null) break missingId;

            id = R.id.poster;
            ImageView poster = ViewBindings.findChildViewById(rootView, id);
            if (poster == null) break missingId;

            return new ItemPosterBinding((FrameLayout) rootView, name, poster);
        }
        // getResourceName gives the message a readable identifier instead of the integer.
        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
}
