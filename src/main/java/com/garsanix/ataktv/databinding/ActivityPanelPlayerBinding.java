/*
 * Binds the panel player layout to typed fields: a media3 PlayerView, a horizontally scrolling
 * channel strip and two text views for the selected channel and notifications. Both inflate
 * methods pass the new tree to bind, which requires all six child views under a FrameLayout root
 * and throws, naming the first missing id, if any of them is absent.
 */
package com.garsanix.ataktv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsanix.ataktv.R;

/**
 * Creates no player itself; panelPlayerView is only found here, so any player shown in it has to
 * be set by the code that uses this binding.
 */
public final class ActivityPanelPlayerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Found by its own id, independently of llChannels, so the layout must give both views their
   * ids.
   */
  @NonNull
  public final HorizontalScrollView hsvChannels;

  @NonNull
  public final LinearLayout layoutChannelPanel;

  @NonNull
  public final LinearLayout llChannels;

  @NonNull
  public final PlayerView panelPlayerView;

  @NonNull
  public final TextView tvChannelNotification;

  @NonNull
  public final TextView tvSelectedChannel;

  /**
   * Private; only bind calls it, and only after all six lookups have returned non-null views.
   */
  private ActivityPanelPlayerBinding(@NonNull FrameLayout rootView,
      @NonNull HorizontalScrollView hsvChannels, @NonNull LinearLayout layoutChannelPanel,
      @NonNull LinearLayout llChannels, @NonNull PlayerView panelPlayerView,
      @NonNull TextView tvChannelNotification, @NonNull TextView tvSelectedChannel) {
    this.rootView = rootView;
    this.hsvChannels = hsvChannels;
    this.layoutChannelPanel = layoutChannelPanel;
    this.llChannels = llChannels;
    this.panelPlayerView = panelPlayerView;
    this.tvChannelNotification = tvChannelNotification;
    this.tvSelectedChannel = tvSelectedChannel;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPanelPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPanelPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so the returned view is the layout root; with
    // attachToParent true a non-null parent is then required for addView.
    View root = inflater.inflate(R.layout.activity_panel_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPanelPlayerBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one ends the lookup.
    int id;
    // Each step stores its id before searching, so a break leaves id naming the first absent view:
    // if panelPlayerView is missing, hsvChannels, layoutChannelPanel and llChannels were found and
    // tvChannelNotification is never looked up.
    missingId: {
      id = R.id.hsvChannels;
      HorizontalScrollView hsvChannels = ViewBindings.findChildViewById(rootView, id);
      if (hsvChannels == null) {
        break missingId;
      }

      id = R.id.layoutChannelPanel;
      LinearLayout layoutChannelPanel = ViewBindings.findChildViewById(rootView, id);
      if (layoutChannelPanel == null) {
        break missingId;
      }

      id = R.id.llChannels;
      LinearLayout llChannels = ViewBindings.findChildViewById(rootView, id);
      if (llChannels == null) {
        break missingId;
      }

      id = R.id.panelPlayerView;
      PlayerView panelPlayerView = ViewBindings.findChildViewById(rootView, id);
      if (panelPlayerView == null) {
        break missingId;
      }

      id = R.id.tvChannelNotification;
      TextView tvChannelNotification = ViewBindings.findChildViewById(rootView, id);
      if (tvChannelNotification == null) {
        break missingId;
      }

      id = R.id.tvSelectedChannel;
      TextView tvSelectedChannel = ViewBindings.findChildViewById(rootView, id);
      if (tvSelectedChannel == null) {
        break missingId;
      }

      // The root must be a FrameLayout; any other type throws ClassCastException here, after all
      // lookups have succeeded.
      return new ActivityPanelPlayerBinding((FrameLayout) rootView, hsvChannels, layoutChannelPanel,
          llChannels, panelPlayerView, tvChannelNotification, tvSelectedChannel);
    }
    // Resolves the id to its resource name so the exception says which view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
