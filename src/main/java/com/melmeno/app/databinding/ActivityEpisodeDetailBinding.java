/*
 * Gives the episode-detail screen typed access to its views. inflate builds the layout and passes
 * the root to bind, which looks up eleven children by ID and wraps the top bar in its own
 * TopbarNavBinding. bind then hands everything to the private constructor. Instances exist only
 * through bind and all fields are final, so a binding keeps the exact views found at bind time. A
 * layout missing any child makes bind throw instead of returning a partial binding.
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

public final class ActivityEpisodeDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnDownload;

  @NonNull
  public final TextView btnPlay;

  @NonNull
  public final TextView btnRestart;

  @NonNull
  public final ProgressBar downloadProgress;

  @NonNull
  public final TextView meta;

  @NonNull
  public final TextView plot;

  @NonNull
  public final ImageView poster;

  @NonNull
  public final TextView rating;

  @NonNull
  public final TextView seriesName;

  @NonNull
  public final TextView title;

  /**
   * Holds a nested binding for the top bar rather than the bare view, so callers reach the bar's
   * own children through it.
   */
  @NonNull
  public final TopbarNavBinding topbar;

  private ActivityEpisodeDetailBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnDownload, @NonNull TextView btnPlay, @NonNull TextView btnRestart,
      @NonNull ProgressBar downloadProgress, @NonNull TextView meta, @NonNull TextView plot,
      @NonNull ImageView poster, @NonNull TextView rating, @NonNull TextView seriesName,
      @NonNull TextView title, @NonNull TopbarNavBinding topbar) {
    this.rootView = rootView;
    this.btnDownload = btnDownload;
    this.btnPlay = btnPlay;
    this.btnRestart = btnRestart;
    this.downloadProgress = downloadProgress;
    this.meta = meta;
    this.plot = plot;
    this.poster = poster;
    this.rating = rating;
    this.seriesName = seriesName;
    this.title = title;
    this.topbar = topbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEpisodeDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching; the returned root is not in any view hierarchy
    // yet.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEpisodeDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is always false. When attachToParent is true the root is added by addView
    // instead, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.activity_episode_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEpisodeDetailBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.btn_download;
      // findChildViewById is generic and takes its type from the assignment. A view with this ID
      // but of another class therefore fails with ClassCastException rather than returning null.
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

      id = R.id.download_progress;
      ProgressBar downloadProgress = ViewBindings.findChildViewById(rootView, id);
      if (downloadProgress == null) {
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

      id = R.id.series_name;
      TextView seriesName = ViewBindings.findChildViewById(rootView, id);
      if (seriesName == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.topbar;
      // Looked up as a plain View and passed to TopbarNavBinding.bind; the constructor stores that
      // binding, not the view.
      View topbar = ViewBindings.findChildViewById(rootView, id);
      if (topbar == null) {
        break missingId;
      }
      TopbarNavBinding binding_topbar = TopbarNavBinding.bind(topbar);

      // Reaching here means all eleven lookups succeeded. The cast still requires the root of
      // activity_episode_detail to be a LinearLayout.
      return new ActivityEpisodeDetailBinding((LinearLayout) rootView, btnDownload, btnPlay,
          btnRestart, downloadProgress, meta, plot, poster, rating, seriesName, title,
          binding_topbar);
    }
    // Reached only by a break, so id names the first lookup that failed. With btn_play and title
    // both absent, only btn_play is reported, since it is checked first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
