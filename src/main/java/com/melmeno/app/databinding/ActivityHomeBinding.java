/*
 * Gives the home screen typed access to its views. inflate builds the activity_home layout, and
 * bind collects twenty-five children by ID: the section cards, the clock, the live preview player,
 * the two content rows and the subscription text fields. bind passes them with the LinearLayout
 * root to the private constructor. Instances come only from bind and every field is final, so a
 * binding never changes which views it points at. Lookups run in ID-name order and stop at the
 * first absent view, which bind reports by throwing instead of returning a partial binding.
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
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melmeno.app.R;

public final class ActivityHomeBinding implements ViewBinding {
  /**
   * The layout's root view; getRoot returns it typed as LinearLayout, narrower than the View that
   * ViewBinding declares.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout cardLive;

  @NonNull
  public final LinearLayout cardSeries;

  @NonNull
  public final LinearLayout cardVod;

  @NonNull
  public final TextView clock;

  @NonNull
  public final LinearLayout continueSection;

  @NonNull
  public final LinearLayout dashboardRow;

  @NonNull
  public final TextView date;

  @NonNull
  public final TextView liveBadge;

  @NonNull
  public final FrameLayout liveCard;

  @NonNull
  public final ImageView livePoster;

  /**
   * A media3 PlayerView. The binding stores the view only; nothing here attaches a player to it.
   */
  @NonNull
  public final PlayerView livePreview;

  @NonNull
  public final TextView liveSubtitle;

  @NonNull
  public final TextView liveTitle;

  @NonNull
  public final ImageView navDownloads;

  @NonNull
  public final TextView navReload;

  @NonNull
  public final LinearLayout navSettings;

  @NonNull
  public final LinearLayout navSwitch;

  /**
   * This class sets no adapter on either RecyclerView; any items they show depend on what callers
   * attach.
   */
  @NonNull
  public final RecyclerView rowContinue;

  @NonNull
  public final RecyclerView rowLatest;

  @NonNull
  public final TextView subConnections;

  @NonNull
  public final TextView subExpiry;

  @NonNull
  public final TextView subMac;

  @NonNull
  public final TextView subStatus;

  @NonNull
  public final TextView subUsername;

  @NonNull
  public final TextView weatherTemp;

  /**
   * Private so that bind is the only way to build a binding. It stores each argument unchanged and
   * does no checks, relying on bind having already rejected nulls.
   */
  private ActivityHomeBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout cardLive,
      @NonNull LinearLayout cardSeries, @NonNull LinearLayout cardVod, @NonNull TextView clock,
      @NonNull LinearLayout continueSection, @NonNull LinearLayout dashboardRow,
      @NonNull TextView date, @NonNull TextView liveBadge, @NonNull FrameLayout liveCard,
      @NonNull ImageView livePoster, @NonNull PlayerView livePreview,
      @NonNull TextView liveSubtitle, @NonNull TextView liveTitle, @NonNull ImageView navDownloads,
      @NonNull TextView navReload, @NonNull LinearLayout navSettings, @NonNull LinearLayout navSwitch,
      @NonNull RecyclerView rowContinue, @NonNull RecyclerView rowLatest,
      @NonNull TextView subConnections, @NonNull TextView subExpiry, @NonNull TextView subMac,
      @NonNull TextView subStatus, @NonNull TextView subUsername, @NonNull TextView weatherTemp) {
    this.rootView = rootView;
    this.cardLive = cardLive;
    this.cardSeries = cardSeries;
    this.cardVod = cardVod;
    this.clock = clock;
    this.continueSection = continueSection;
    this.dashboardRow = dashboardRow;
    this.date = date;
    this.liveBadge = liveBadge;
    this.liveCard = liveCard;
    this.livePoster = livePoster;
    this.livePreview = livePreview;
    this.liveSubtitle = liveSubtitle;
    this.liveTitle = liveTitle;
    this.navDownloads = navDownloads;
    this.navReload = navReload;
    this.navSettings = navSettings;
    this.navSwitch = navSwitch;
    this.rowContinue = rowContinue;
    this.rowLatest = rowLatest;
    this.subConnections = subConnections;
    this.subExpiry = subExpiry;
    this.subMac = subMac;
    this.subStatus = subStatus;
    this.subUsername = subUsername;
    this.weatherTemp = weatherTemp;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false, for callers that attach the root
    // themselves, as with setContentView(getRoot()).
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build layout params for the root from that
    // parent without adding it. The manual addView below does the adding, so attachToParent true
    // with a null parent throws there.
    View root = inflater.inflate(R.layout.activity_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs whether or not the root was attached, so a missing child throws after addView has
    // already put the root into parent.
    return bind(root);
  }

  @NonNull
  public static ActivityHomeBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    // The labeled block lets any failed lookup jump straight to the error path below. Control
    // cannot fall out of the block normally because its last statement returns.
    missingId: {
      id = R.id.card_live;
      // findChildViewById infers its result type from this assignment. A view with this ID but of
      // a different class throws ClassCastException instead of returning null.
      LinearLayout cardLive = ViewBindings.findChildViewById(rootView, id);
      if (cardLive == null) {
        break missingId;
      }

      id = R.id.card_series;
      LinearLayout cardSeries = ViewBindings.findChildViewById(rootView, id);
      if (cardSeries == null) {
        break missingId;
      }

      id = R.id.card_vod;
      LinearLayout cardVod = ViewBindings.findChildViewById(rootView, id);
      if (cardVod == null) {
        break missingId;
      }

      id = R.id.clock;
      TextView clock = ViewBindings.findChildViewById(rootView, id);
      if (clock == null) {
        break missingId;
      }

      id = R.id.continue_section;
      LinearLayout continueSection = ViewBindings.findChildViewById(rootView, id);
      if (continueSection == null) {
        break missingId;
      }

      id = R.id.dashboard_row;
      LinearLayout dashboardRow = ViewBindings.findChildViewById(rootView, id);
      if (dashboardRow == null) {
        break missingId;
      }

      id = R.id.date;
      TextView date = ViewBindings.findChildViewById(rootView, id);
      if (date == null) {
        break missingId;
      }

      id = R.id.live_badge;
      TextView liveBadge = ViewBindings.findChildViewById(rootView, id);
      if (liveBadge == null) {
        break missingId;
      }

      id = R.id.live_card;
      FrameLayout liveCard = ViewBindings.findChildViewById(rootView, id);
      if (liveCard == null) {
        break missingId;
      }

      id = R.id.live_poster;
      ImageView livePoster = ViewBindings.findChildViewById(rootView, id);
      if (livePoster == null) {
        break missingId;
      }

      id = R.id.live_preview;
      // If the view with this ID is not a PlayerView, the implicit cast fails here before any
      // later lookup runs.
      PlayerView livePreview = ViewBindings.findChildViewById(rootView, id);
      if (livePreview == null) {
        break missingId;
      }

      id = R.id.live_subtitle;
      TextView liveSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (liveSubtitle == null) {
        break missingId;
      }

      id = R.id.live_title;
      TextView liveTitle = ViewBindings.findChildViewById(rootView, id);
      if (liveTitle == null) {
        break missingId;
      }

      id = R.id.nav_downloads;
      ImageView navDownloads = ViewBindings.findChildViewById(rootView, id);
      if (navDownloads == null) {
        break missingId;
      }

      id = R.id.nav_reload;
      TextView navReload = ViewBindings.findChildViewById(rootView, id);
      if (navReload == null) {
        break missingId;
      }

      id = R.id.nav_settings;
      LinearLayout navSettings = ViewBindings.findChildViewById(rootView, id);
      if (navSettings == null) {
        break missingId;
      }

      id = R.id.nav_switch;
      LinearLayout navSwitch = ViewBindings.findChildViewById(rootView, id);
      if (navSwitch == null) {
        break missingId;
      }

      id = R.id.row_continue;
      RecyclerView rowContinue = ViewBindings.findChildViewById(rootView, id);
      if (rowContinue == null) {
        break missingId;
      }

      id = R.id.row_latest;
      RecyclerView rowLatest = ViewBindings.findChildViewById(rootView, id);
      if (rowLatest == null) {
        break missingId;
      }

      // The five sub_ text fields are all required. bind fails on the first absent one, in the
      // order connections, expiry, mac, status, username.
      id = R.id.sub_connections;
      TextView subConnections = ViewBindings.findChildViewById(rootView, id);
      if (subConnections == null) {
        break missingId;
      }

      id = R.id.sub_expiry;
      TextView subExpiry = ViewBindings.findChildViewById(rootView, id);
      if (subExpiry == null) {
        break missingId;
      }

      id = R.id.sub_mac;
      TextView subMac = ViewBindings.findChildViewById(rootView, id);
      if (subMac == null) {
        break missingId;
      }

      id = R.id.sub_status;
      TextView subStatus = ViewBindings.findChildViewById(rootView, id);
      if (subStatus == null) {
        break missingId;
      }

      id = R.id.sub_username;
      TextView subUsername = ViewBindings.findChildViewById(rootView, id);
      if (subUsername == null) {
        break missingId;
      }

      id = R.id.weather_temp;
      TextView weatherTemp = ViewBindings.findChildViewById(rootView, id);
      if (weatherTemp == null) {
        break missingId;
      }

      // The cast requires activity_home's top element to be a LinearLayout. Arguments follow the
      // constructor's parameter order, so swapping two views of the same type here would still
      // compile but bind the wrong widgets.
      return new ActivityHomeBinding((LinearLayout) rootView, cardLive, cardSeries, cardVod, clock,
          continueSection, dashboardRow, date, liveBadge, liveCard, livePoster, livePreview,
          liveSubtitle, liveTitle, navDownloads, navReload, navSettings, navSwitch, rowContinue,
          rowLatest, subConnections, subExpiry, subMac, subStatus, subUsername, weatherTemp);
    }
    // Reached only through a break, so id holds the ID of the failed lookup. If clock and date are
    // both absent, clock is checked first and the message reads Missing required view with ID:
    // com.melmeno.app:id/clock.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
