/*
 * Holds typed references to the poster, text fields, season tab strip, episode list and loading
 * indicator of activity_series_detail, plus a nested TopbarNavBinding for its top bar. inflate
 * builds the layout and passes the root to bind. bind looks up each id in a fixed order and throws
 * on the first one it cannot find. A binding therefore exists only when every listed view is
 * present, and callers reach the top-bar contents through the topbar field.
 */
package com.melmeno.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melmeno.app.R;

/**
 * Handles for activity_series_detail with a LinearLayout root. Every view is required.
 */
public final class ActivitySeriesDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnTrailer;

  @NonNull
  public final TextView cast;

  @NonNull
  public final RecyclerView episodeList;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final TextView meta;

  @NonNull
  public final TextView plot;

  @NonNull
  public final ImageView poster;

  @NonNull
  public final TextView rating;

  @NonNull
  public final LinearLayout seasonTabs;

  @NonNull
  public final TextView title;

  /**
   * Wraps the view with id topbar, so its contents are reached through this nested binding's own
   * fields.
   */
  @NonNull
  public final TopbarNavBinding topbar;

  private ActivitySeriesDetailBinding(@NonNull LinearLayout rootView, @NonNull TextView btnTrailer,
      @NonNull TextView cast, @NonNull RecyclerView episodeList, @NonNull ProgressBar loading,
      @NonNull TextView meta, @NonNull TextView plot, @NonNull ImageView poster,
      @NonNull TextView rating, @NonNull LinearLayout seasonTabs, @NonNull TextView title,
      @NonNull TopbarNavBinding topbar) {
    // Each field is final and assigned once here; the only way to get an instance is through bind.
    this.rootView = rootView;
    this.btnTrailer = btnTrailer;
    this.cast = cast;
    this.episodeList = episodeList;
    this.loading = loading;
    this.meta = meta;
    this.plot = plot;
    this.poster = poster;
    this.rating = rating;
    this.seasonTabs = seasonTabs;
    this.title = title;
    this.topbar = topbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySeriesDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form for setContentView, with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySeriesDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A given parent supplies layout params during inflation; the root is added to it afterwards
    // only when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_series_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySeriesDetailBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      // The ids are checked in alphabetical order of their fields. If both btn_trailer and cast
      // are missing, the error names btn_trailer only.
      id = R.id.btn_trailer;
      TextView btnTrailer = ViewBindings.findChildViewById(rootView, id);
      if (btnTrailer == null) {
        break missingId;
      }

      id = R.id.cast;
      TextView cast = ViewBindings.findChildViewById(rootView, id);
      if (cast == null) {
        break missingId;
      }

      id = R.id.episode_list;
      // Typed lookups rely on each id sitting on a view of the declared class, for example a
      // RecyclerView for episode_list.
      RecyclerView episodeList = ViewBindings.findChildViewById(rootView, id);
      if (episodeList == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.meta;
      TextView meta = ViewBindings.findChildViewById(rootView, id);
      if (meta == null) {
        break missingId;
      }

      id = R.id.plot;
      TextView plot = ViewBindings.findChildViewById(rootView, id);
      if (plot == null) {
        break missingId;
      }

      id = R.id.poster;
      ImageView poster = ViewBindings.findChildViewById(rootView, id);
      if (poster == null) {
        break missingId;
      }

      id = R.id.rating;
      TextView rating = ViewBindings.findChildViewById(rootView, id);
      if (rating == null) {
        break missingId;
      }

      id = R.id.season_tabs;
      LinearLayout seasonTabs = ViewBindings.findChildViewById(rootView, id);
      if (seasonTabs == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.topbar;
      // The top bar is looked up as a plain View. This block only checks that the view exists;
      // finding what is inside it is left to TopbarNavBinding.bind.
      View topbar = ViewBindings.findChildViewById(rootView, id);
      if (topbar == null) {
        break missingId;
      }
      TopbarNavBinding binding_topbar = TopbarNavBinding.bind(topbar);

      // The cast expects a LinearLayout root; any other root type makes it throw
      // ClassCastException.
      return new ActivitySeriesDetailBinding((LinearLayout) rootView, btnTrailer, cast, episodeList,
          loading, meta, plot, poster, rating, seasonTabs, title, binding_topbar);
    }
    // The numeric id is turned into its resource name, so the message ends in a name such as
    // id/season_tabs.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
