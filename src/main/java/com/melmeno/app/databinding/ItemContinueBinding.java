/*
 * Binds the item_continue layout's name, poster and progress children to public final fields.
 * inflate creates the views and delegates to bind. bind checks the three ids in that order and
 * either returns a complete binding or throws, so no field is ever left null.
 */
package com.melmeno.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melmeno.app.R;

public final class ItemContinueBinding implements ViewBinding {
    /**
     * Typed as FrameLayout so getRoot can return it without a cast; bind performs the cast once.
     */
    @NonNull private final FrameLayout rootView;
    @NonNull public final TextView name;
    @NonNull public final ImageView poster;
    @NonNull public final ProgressBar progress;

    private ItemContinueBinding(@NonNull FrameLayout rootView,
                                @NonNull TextView name,
                                @NonNull ImageView poster,
                                @NonNull ProgressBar progress) {
        this.rootView = rootView;
        this.name = name;
        this.poster = poster;
        this.progress = progress;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() { return rootView; }

    @NonNull
    public static ItemContinueBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root's layout attributes cannot be turned into layout params at
        // inflation time.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemContinueBinding inflate(@NonNull LayoutInflater inflater,
                                              @Nullable ViewGroup parent,
                                              boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_continue, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ItemContinueBinding bind(@NonNull View rootView) {
        // id starts at the first view checked and is updated before each later lookup, so after a
        // break it names the view that was missing.
        int id = R.id.name;
        missingId: {
            TextView name = ViewBindings.findChildViewById(rootView, id);
            if (name == null) break missingId;

            id = R.id.poster;
            ImageView poster = ViewBindings.findChildViewById(rootView, id);
            if (poster == null) break missingId;

            id = R.id.progress;
            ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
            if (progress == null) break missingId;

            return new ItemContinueBinding((FrameLayout) rootView, name, poster, progress);
        }
        // Only reachable through break missingId; the message uses the resource name rather than
        // the raw integer id.
        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
}
