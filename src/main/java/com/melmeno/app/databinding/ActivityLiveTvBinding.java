/*
 * Holds typed references to the nineteen views of the activity_live_tv layout, whose root is a
 * FrameLayout, so callers reach them as fields instead of calling findViewById. Either inflate
 * overload builds the view tree and passes it to bind. bind looks up every required id in a fixed
 * order, stops at the first one it cannot find and throws with that id's resource name. The
 * constructor is private and is called only from bind, so a binding object exists only when all
 * nineteen views were found.
 */
package com.melmeno.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melmeno.app.R;

public final class ActivityLiveTvBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnAudioTrack;

  @NonNull
  public final TextView btnClose;

  @NonNull
  public final TextView btnCloseSettings;

  @NonNull
  public final TextView btnHome;

  @NonNull
  public final TextView btnPip;

  @NonNull
  public final TextView btnSubtitleTrack;

  @NonNull
  public final RecyclerView channelList;

  @NonNull
  public final TextView listHeader;

  @NonNull
  public final View nightOverlay;

  @NonNull
  public final LinearLayout overlayPanel;

  @NonNull
  public final PlayerView previewPlayer;

  @NonNull
  public final TextView qualityAlta;

  @NonNull
  public final TextView qualityAuto;

  @NonNull
  public final TextView qualityBaja;

  @NonNull
  public final LinearLayout settingsPanel;

  @NonNull
  public final Switch switchNightMode;

  @NonNull
  public final TextView tabAll;

  @NonNull
  public final TextView tabFavorites;

  @NonNull
  public final TextView videoInfo;

  private ActivityLiveTvBinding(@NonNull FrameLayout rootView, @NonNull TextView btnAudioTrack,
      @NonNull TextView btnClose, @NonNull TextView btnCloseSettings, @NonNull TextView btnHome,
      @NonNull TextView btnPip, @NonNull TextView btnSubtitleTrack,
      @NonNull RecyclerView channelList, @NonNull TextView listHeader,
      @NonNull View nightOverlay, @NonNull LinearLayout overlayPanel,
      @NonNull PlayerView previewPlayer, @NonNull TextView qualityAlta,
      @NonNull TextView qualityAuto, @NonNull TextView qualityBaja,
      @NonNull LinearLayout settingsPanel, @NonNull Switch switchNightMode,
      @NonNull TextView tabAll, @NonNull TextView tabFavorites, @NonNull TextView videoInfo) {
    this.rootView = rootView;
    this.btnAudioTrack = btnAudioTrack;
    this.btnClose = btnClose;
    this.btnCloseSettings = btnCloseSettings;
    this.btnHome = btnHome;
    this.btnPip = btnPip;
    this.btnSubtitleTrack = btnSubtitleTrack;
    this.channelList = channelList;
    this.listHeader = listHeader;
    this.nightOverlay = nightOverlay;
    this.overlayPanel = overlayPanel;
    this.previewPlayer = previewPlayer;
    this.qualityAlta = qualityAlta;
    this.qualityAuto = qualityAuto;
    this.qualityBaja = qualityBaja;
    this.settingsPanel = settingsPanel;
    this.switchNightMode = switchNightMode;
    this.tabAll = tabAll;
    this.tabFavorites = tabFavorites;
    this.videoInfo = videoInfo;
  }

  /**
   * Narrows the ViewBinding return type to FrameLayout, so callers can use FrameLayout methods on
   * the root without a cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching, so the root's layout attributes are not resolved
   * against any parent, and the caller attaches getRoot() itself.
   */
  @NonNull
  public static ActivityLiveTvBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: when attachToParent is true, parent must be non-null, because parent.addView is
   * called on it directly.
   */
  @NonNull
  public static ActivityLiveTvBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets LayoutInflater build the root's layout params for the parent's type,
    // while attachToRoot stays false so the call returns the inflated root itself rather than
    // parent; attaching is then done by addView.
    View root = inflater.inflate(R.layout.activity_live_tv, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view tree already inflated from this layout. A missing child ends in a
   * NullPointerException naming its id, and a root that is not a FrameLayout ends in a
   * ClassCastException at the final cast.
   */
  @NonNull
  public static ActivityLiveTvBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      // Lookups run in field-name order and each failure breaks out at once, so only the first
      // absent id is reported: if btn_close and tab_all are both absent, id still holds
      // R.id.btn_close when the block is left, and tab_all is never searched.
      id = R.id.btn_audio_track;
      TextView btnAudioTrack = ViewBindings.findChildViewById(rootView, id);
      if (btnAudioTrack == null) {
        break missingId;
      }

      id = R.id.btn_close;
      TextView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btn_close_settings;
      TextView btnCloseSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseSettings == null) {
        break missingId;
      }

      id = R.id.btn_home;
      TextView btnHome = ViewBindings.findChildViewById(rootView, id);
      if (btnHome == null) {
        break missingId;
      }

      id = R.id.btn_pip;
      TextView btnPip = ViewBindings.findChildViewById(rootView, id);
      if (btnPip == null) {
        break missingId;
      }

      id = R.id.btn_subtitle_track;
      TextView btnSubtitleTrack = ViewBindings.findChildViewById(rootView, id);
      if (btnSubtitleTrack == null) {
        break missingId;
      }

      id = R.id.channel_list;
      RecyclerView channelList = ViewBindings.findChildViewById(rootView, id);
      if (channelList == null) {
        break missingId;
      }

      id = R.id.list_header;
      TextView listHeader = ViewBindings.findChildViewById(rootView, id);
      if (listHeader == null) {
        break missingId;
      }

      id = R.id.night_overlay;
      View nightOverlay = ViewBindings.findChildViewById(rootView, id);
      if (nightOverlay == null) {
        break missingId;
      }

      id = R.id.overlay_panel;
      LinearLayout overlayPanel = ViewBindings.findChildViewById(rootView, id);
      if (overlayPanel == null) {
        break missingId;
      }

      id = R.id.preview_player;
      PlayerView previewPlayer = ViewBindings.findChildViewById(rootView, id);
      if (previewPlayer == null) {
        break missingId;
      }

      id = R.id.quality_alta;
      TextView qualityAlta = ViewBindings.findChildViewById(rootView, id);
      if (qualityAlta == null) {
        break missingId;
      }

      id = R.id.quality_auto;
      TextView qualityAuto = ViewBindings.findChildViewById(rootView, id);
      if (qualityAuto == null) {
        break missingId;
      }

      id = R.id.quality_baja;
      TextView qualityBaja = ViewBindings.findChildViewById(rootView, id);
      if (qualityBaja == null) {
        break missingId;
      }

      id = R.id.settings_panel;
      LinearLayout settingsPanel = ViewBindings.findChildViewById(rootView, id);
      if (settingsPanel == null) {
        break missingId;
      }

      id = R.id.switch_night_mode;
      Switch switchNightMode = ViewBindings.findChildViewById(rootView, id);
      if (switchNightMode == null) {
        break missingId;
      }

      id = R.id.tab_all;
      TextView tabAll = ViewBindings.findChildViewById(rootView, id);
      if (tabAll == null) {
        break missingId;
      }

      id = R.id.tab_favorites;
      TextView tabFavorites = ViewBindings.findChildViewById(rootView, id);
      if (tabFavorites == null) {
        break missingId;
      }

      id = R.id.video_info;
      TextView videoInfo = ViewBindings.findChildViewById(rootView, id);
      if (videoInfo == null) {
        break missingId;
      }

      // Reached only when all nineteen lookups succeeded; the cast is not checked at compile time,
      // so a root of another class throws ClassCastException here.
      return new ActivityLiveTvBinding((FrameLayout) rootView, btnAudioTrack, btnClose,
          btnCloseSettings, btnHome, btnPip, btnSubtitleTrack, channelList, listHeader,
          nightOverlay, overlayPanel, previewPlayer, qualityAlta, qualityAuto, qualityBaja,
          settingsPanel, switchNightMode, tabAll, tabFavorites, videoInfo);
    }
    // getResourceName turns the numeric id left by the break into a name of the form
    // package:id/entry, so the message names the view, such as btn_close, rather than showing a
    // raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
