/*
 * Binds the activity_movie_detail layout under a LinearLayout root. It holds twelve directly found
 * views, which are TextViews, two ProgressBars and an ImageView, plus a nested TopbarNavBinding
 * for the view with id topbar. Inflation goes through bind, which looks up the ids in field-name
 * order, stops at the first absent one and throws with its resource name. The topbar is found as a
 * plain View and then passed to TopbarNavBinding.bind, and that nested binding is created before
 * this object.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melmeno.app.R;

public final class ActivityMovieDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnDownload;

  @NonNull
  public final TextView btnPlay;

  @NonNull
  public final TextView btnRestart;

  @NonNull
  public final TextView btnTrailer;

  @NonNull
  public final TextView cast;

  @NonNull
  public final ProgressBar downloadProgress;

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
  public final TextView title;

  /**
   * Holds the nested binding made from the view with id topbar, not the view itself.
   */
  @NonNull
  public final TopbarNavBinding topbar;

  /**
   * Receives the already bound TopbarNavBinding, so building this object does no further lookups.
   */
  private ActivityMovieDetailBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnDownload, @NonNull TextView btnPlay, @NonNull TextView btnRestart,
      @NonNull TextView btnTrailer, @NonNull TextView cast, @NonNull ProgressBar downloadProgress,
      @NonNull ProgressBar loading, @NonNull TextView meta, @NonNull TextView plot,
      @NonNull ImageView poster, @NonNull TextView rating, @NonNull TextView title,
      @NonNull TopbarNavBinding topbar) {
    this.rootView = rootView;
    this.btnDownload = btnDownload;
    this.btnPlay = btnPlay;
    this.btnRestart = btnRestart;
    this.btnTrailer = btnTrailer;
    this.cast = cast;
    this.downloadProgress = downloadProgress;
    this.loading = loading;
    this.meta = meta;
    this.plot = plot;
    this.poster = poster;
    this.rating = rating;
    this.title = title;
    this.topbar = topbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMovieDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMovieDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent shapes the layout params, addView attaches only on request, and the inflated
    // LinearLayout, not parent, is what reaches bind.
    View root = inflater.inflate(R.layout.activity_movie_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMovieDetailBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      // Thirteen ids are checked in order; if only poster is absent, ten lookups run, the break
      // leaves with id equal to R.id.poster, and rating, title and topbar are never searched.
      id = R.id.btn_download;
      TextView btnDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnDownload == null) {
        break missingId;
      }

      id = R.id.btn_play;
      TextView btnPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPlay == null) {
        break missingId;
      }

      id = R.id.btn_restart;
      TextView btnRestart = ViewBindings.findChildViewById(rootView, id);
      if (btnRestart == null) {
        break missingId;
      }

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

      id = R.id.download_progress;
      ProgressBar downloadProgress = ViewBindings.findChildViewById(rootView, id);
      if (downloadProgress == null) {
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

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.topbar;
      // Looked up as a plain View; only its presence is checked here before it is handed to
      // TopbarNavBinding.bind.
      View topbar = ViewBindings.findChildViewById(rootView, id);
      if (topbar == null) {
        break missingId;
      }
      // This call sits inside the labeled block but cannot reach its break, so any exception
      // thrown by TopbarNavBinding.bind comes straight out of this method rather than through the
      // message below.
      TopbarNavBinding binding_topbar = TopbarNavBinding.bind(topbar);

      // The LinearLayout cast is reached only after every lookup and the nested bind have
      // succeeded; a root of another class throws ClassCastException here.
      return new ActivityMovieDetailBinding((LinearLayout) rootView, btnDownload, btnPlay,
          btnRestart, btnTrailer, cast, downloadProgress, loading, meta, plot, poster, rating,
          title, binding_topbar);
    }
    // The id left by the break becomes a package:id/entry name, so the message names the first
    // absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
