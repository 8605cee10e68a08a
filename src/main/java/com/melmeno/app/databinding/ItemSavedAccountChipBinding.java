/*
 * Binds the item_saved_account_chip layout, whose root is a LinearLayout, to its avatar
 * background, initial and username views. inflate creates the tree and passes it to bind. bind
 * looks up the three ids in order and builds the binding only when all exist; otherwise it throws
 * with the missing id's name.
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
 * View Binding para item_saved_account_chip.xml
 */
public final class ItemSavedAccountChipBinding implements ViewBinding {
    @NonNull private final LinearLayout rootView;
    /**
     * Declared as plain View, so the lookup accepts any view type under avatar_bg; only the two
     * text fields require TextView.
     */
    @NonNull public final View avatarBg;
    @NonNull public final TextView initial;
    @NonNull public final TextView username;

    private ItemSavedAccountChipBinding(@NonNull LinearLayout rootView,
                                        @NonNull View avatarBg,
                                        @NonNull TextView initial,
                                        @NonNull TextView username) {
        this.rootView = rootView;
        this.avatarBg = avatarBg;
        this.initial = initial;
        this.username = username;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() { return rootView; }

    @NonNull
    public static ItemSavedAccountChipBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemSavedAccountChipBinding inflate(@NonNull LayoutInflater inflater,
                                                      @Nullable ViewGroup parent,
                                                      boolean attachToParent) {
        // Inflated without attaching so the parent only shapes layout params. Attachment is done
        // explicitly and needs a non-null parent.
        View root = inflater.inflate(R.layout.item_saved_account_chip, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ItemSavedAccountChipBinding bind(@NonNull View rootView) {
        // Assigned inside the block before each lookup. Every break happens after an assignment,
        // which keeps id definitely assigned for the throw.
        int id;
        missingId: {
            id = R.id.avatar_bg;
            View avatarBg = ViewBindings.findChildViewById(rootView, id);
            if (avatarBg == null) break missingId;

            id = R.id.initial;
            TextView initial = ViewBindings.findChildViewById(rootView, id);
            if (initial == null) break missingId;

            id = R.id.username;
            TextView username = ViewBindings.findChildViewById(rootView, id);
            if (username == null) break missingId;

            // Throws ClassCastException if the root view is not a LinearLayout.
            return new ItemSavedAccountChipBinding((LinearLayout) rootView, avatarBg, initial, username);
        }
        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
}
