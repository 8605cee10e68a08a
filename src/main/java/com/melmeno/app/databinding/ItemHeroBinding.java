/*
 * Binds the item_hero layout's category label, name and poster image to public final fields. Both
 * inflate overloads end in bind, which resolves the three ids one after another. It returns a
 * binding only when all three are present; otherwise it throws, naming the missing id.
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

public final class ItemHeroBinding implements ViewBinding {
    @NonNull private final FrameLayout rootView;
    @NonNull public final TextView category;
    @NonNull public final TextView name;
    @NonNull public final ImageView poster;

    private ItemHeroBinding(@NonNull FrameLayout rootView,
                            @NonNull TextView category,
                            @NonNull TextView name,
                            @NonNull ImageView poster) {
        this.rootView = rootView;
        this.category = category;
        this.name = name;
        this.poster = poster;
    }

    /**
     * Narrows the ViewBinding return type to FrameLayout, so callers get the concrete root type
     * without casting.
     */
    @Override
    @NonNull
    public FrameLayout getRoot() { return rootView; }

    @NonNull
    public static ItemHeroBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemHeroBinding inflate(@NonNull LayoutInflater inflater,
                                          @Nullable ViewGroup parent,
                                          boolean attachToParent) {
        // Passing parent with attach false lets the parent's type create the root's layout params,
        // while the actual attach is left to the next line.
        View root = inflater.inflate(R.layout.item_hero, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ItemHeroBinding bind(@NonNull View rootView) {
        // Example: category and name are found but poster is missing. id was set to R.id.poster
        // just before that lookup, so the exception names poster.
        int id = R.id.category;
        missingId: {
            TextView category = ViewBindings.findChildViewById(rootView, id);
            if (category == null) break missingId;

            id = R.id.name;
            TextView name = ViewBindings.findChildViewById(rootView, id);
            if (name == null) break missingId;

            id = R.id.poster;
            ImageView poster = ViewBindings.findChildViewById(rootView, id);
            if (poster == null) break missingId;

            return new ItemHeroBinding((FrameLayout) rootView, category, name, poster);
        }
        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
}
