/*
 * Holds the views of one item_episode row: download button, duration, number, progress bar and
 * title. inflate produces the view tree and hands it to bind. bind finds all five children beneath
 * the root and throws on the first absent one, so a returned binding always has every field set.
 */
package com.melmeno.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melmeno.app.R;

/**
 * View Binding para item_episode.xml
 */
public final class ItemEpisodeBinding implements ViewBinding {
    @NonNull private final FrameLayout rootView;
    @NonNull public final TextView downloadBtn;
    @NonNull public final TextView duration;
    @NonNull public final TextView num;
    @NonNull public final ProgressBar progress;
    @NonNull public final TextView title;

    private ItemEpisodeBinding(@NonNull FrameLayout rootView,
                               @NonNull TextView downloadBtn,
                               @NonNull TextView duration,
                               @NonNull TextView num,
                               @NonNull ProgressBar progress,
                               @NonNull TextView title) {
        this.rootView = rootView;
        this.downloadBtn = downloadBtn;
        this.duration = duration;
        this.num = num;
        this.progress = progress;
        this.title = title;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() { return rootView; }

    @NonNull
    public static ItemEpisodeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemEpisodeBinding inflate(@NonNull LayoutInflater inflater,
                                             @Nullable ViewGroup parent,
                                             boolean attachToParent) {
        // attachToParent is never forwarded to the inflater. The view is added with addView only
        // when requested, and that call fails with NullPointerException if parent is null.
        View root = inflater.inflate(R.layout.item_episode, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ItemEpisodeBinding bind(@NonNull View rootView) {
        // Lookups run in a fixed order: download_btn, duration, num, progress, title. If duration
        // is absent, id already equals R.id.duration when the break fires, and num onward are
        // skipped.
        int id = R.id.download_btn;
        missingId: {
            TextView downloadBtn = ViewBindings.findChildViewById(rootView, id);
            if (downloadBtn == null) break missingId;

            id = R.id.duration;
            TextView duration = ViewBindings.findChildViewById(rootView, id);
            if (duration == null) break missingId;

            id = R.id.num;
            TextView num = ViewBindings.findChildViewById(rootView, id);
            if (num == null) break missingId;

            id = R.id.progress;
            // The generic lookup returns whatever view has that id, so a view of another type
            // there fails with ClassCastException at this assignment.
            ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
            if (progress == null) break missingId;

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) break missingId;

            // The root must be a FrameLayout or this cast throws ClassCastException.
            return new ItemEpisodeBinding((FrameLayout) rootView, downloadBtn, duration, num, progress, title);
        }
        // Runs only after a break from the labeled block.
        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
}
