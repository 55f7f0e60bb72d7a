/*
 * Gives typed access to the twenty-two required views of the main layout: the player view, the
 * channel menu overlay with its container, search field and two lists, the epg bar with its now
 * and next texts, progress views, badges and a numeric input text. inflate builds the view tree
 * and hands its root to bind, which looks up every view by id in a fixed order. The binding is
 * created only when all are found; the first absent view aborts bind with an exception naming its
 * id. The root must be a FrameLayout, which bind casts to.
 */
package com.garsanix.ataktv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsanix.ataktv.R;

/**
 * Instances exist only through bind, so every public view field is final and non-null for the life
 * of the binding.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout channelMenuContainer;

  @NonNull
  public final RelativeLayout channelMenuOverlay;

  @NonNull
  public final CardView epgBar;

  @NonNull
  public final EditText etChannelSearch;

  @NonNull
  public final ImageView ivEpgLogo;

  @NonNull
  public final ImageView ivFavoriteEpg;

  /**
   * The layout element with id player_view must be a media3 PlayerView or a subclass, or bind
   * fails with a ClassCastException rather than a missing-id error.
   */
  @NonNull
  public final PlayerView playerView;

  /**
   * Declared as a plain View, not a ProgressBar, so the lookup in bind accepts any widget class
   * under that id.
   */
  @NonNull
  public final View progressBarFill;

  @NonNull
  public final RecyclerView rvCategories;

  @NonNull
  public final RecyclerView rvChannelsMenu;

  @NonNull
  public final TextView tvAudioBadge;

  @NonNull
  public final TextView tvLoading;

  @NonNull
  public final TextView tvNextTime;

  @NonNull
  public final TextView tvNextTitle;

  @NonNull
  public final TextView tvNowBadge;

  @NonNull
  public final TextView tvNowDesc;

  @NonNull
  public final TextView tvNowTime;

  @NonNull
  public final TextView tvNowTitle;

  @NonNull
  public final TextView tvNumericInput;

  @NonNull
  public final TextView tvProgressEndTime;

  @NonNull
  public final TextView tvProgressTime;

  @NonNull
  public final TextView tvQualityBadge;

  /**
   * Private and called only from bind, after every argument has been checked for null.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout channelMenuContainer, @NonNull RelativeLayout channelMenuOverlay,
      @NonNull CardView epgBar, @NonNull EditText etChannelSearch, @NonNull ImageView ivEpgLogo,
      @NonNull ImageView ivFavoriteEpg, @NonNull PlayerView playerView,
      @NonNull View progressBarFill, @NonNull RecyclerView rvCategories,
      @NonNull RecyclerView rvChannelsMenu, @NonNull TextView tvAudioBadge,
      @NonNull TextView tvLoading, @NonNull TextView tvNextTime, @NonNull TextView tvNextTitle,
      @NonNull TextView tvNowBadge, @NonNull TextView tvNowDesc, @NonNull TextView tvNowTime,
      @NonNull TextView tvNowTitle, @NonNull TextView tvNumericInput,
      @NonNull TextView tvProgressEndTime, @NonNull TextView tvProgressTime,
      @NonNull TextView tvQualityBadge) {
    this.rootView = rootView;
    this.channelMenuContainer = channelMenuContainer;
    this.channelMenuOverlay = channelMenuOverlay;
    this.epgBar = epgBar;
    this.etChannelSearch = etChannelSearch;
    this.ivEpgLogo = ivEpgLogo;
    this.ivFavoriteEpg = ivFavoriteEpg;
    this.playerView = playerView;
    this.progressBarFill = progressBarFill;
    this.rvCategories = rvCategories;
    this.rvChannelsMenu = rvChannelsMenu;
    this.tvAudioBadge = tvAudioBadge;
    this.tvLoading = tvLoading;
    this.tvNextTime = tvNextTime;
    this.tvNextTitle = tvNextTitle;
    this.tvNowBadge = tvNowBadge;
    this.tvNowDesc = tvNowDesc;
    this.tvNowTime = tvNowTime;
    this.tvNowTitle = tvNowTitle;
    this.tvNumericInput = tvNumericInput;
    this.tvProgressEndTime = tvProgressEndTime;
    this.tvProgressTime = tvProgressTime;
    this.tvQualityBadge = tvQualityBadge;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no parent layout params and is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that the returned view is the layout root; attaching, when
    // requested, is done by hand with addView.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // A true attachToParent needs a non-null parent, or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Can also bind a tree inflated elsewhere, as long as it holds every id listed below.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which names it in the error.
    int id;
    missingId: {
      // Ids mix camelCase and snake_case names, such as channelMenuContainer and epg_bar, and each
      // R.id field here must match the name declared in the layout, so renaming an id there means
      // renaming it here.
      id = R.id.channelMenuContainer;
      // findChildViewById returns a type inferred from the variable, so a view of the wrong class
      // raises a ClassCastException at this assignment instead of taking the missing-id path.
      LinearLayout channelMenuContainer = ViewBindings.findChildViewById(rootView, id);
      if (channelMenuContainer == null) {
        break missingId;
      }

      id = R.id.channelMenuOverlay;
      RelativeLayout channelMenuOverlay = ViewBindings.findChildViewById(rootView, id);
      if (channelMenuOverlay == null) {
        break missingId;
      }

      id = R.id.epg_bar;
      // Must be the androidx CardView class, or the assignment fails as described for the first
      // lookup.
      CardView epgBar = ViewBindings.findChildViewById(rootView, id);
      if (epgBar == null) {
        break missingId;
      }

      id = R.id.etChannelSearch;
      EditText etChannelSearch = ViewBindings.findChildViewById(rootView, id);
      if (etChannelSearch == null) {
        break missingId;
      }

      id = R.id.iv_epg_logo;
      ImageView ivEpgLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivEpgLogo == null) {
        break missingId;
      }

      id = R.id.iv_favorite_epg;
      ImageView ivFavoriteEpg = ViewBindings.findChildViewById(rootView, id);
      if (ivFavoriteEpg == null) {
        break missingId;
      }

      id = R.id.player_view;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.progressBarFill;
      // Because the variable is a plain View, this lookup succeeds for any widget carrying the
      // progressBarFill id.
      View progressBarFill = ViewBindings.findChildViewById(rootView, id);
      if (progressBarFill == null) {
        break missingId;
      }

      id = R.id.rvCategories;
      RecyclerView rvCategories = ViewBindings.findChildViewById(rootView, id);
      if (rvCategories == null) {
        break missingId;
      }

      id = R.id.rvChannelsMenu;
      RecyclerView rvChannelsMenu = ViewBindings.findChildViewById(rootView, id);
      if (rvChannelsMenu == null) {
        break missingId;
      }

      id = R.id.tvAudioBadge;
      TextView tvAudioBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvAudioBadge == null) {
        break missingId;
      }

      id = R.id.tvLoading;
      TextView tvLoading = ViewBindings.findChildViewById(rootView, id);
      if (tvLoading == null) {
        break missingId;
      }

      id = R.id.tvNextTime;
      TextView tvNextTime = ViewBindings.findChildViewById(rootView, id);
      if (tvNextTime == null) {
        break missingId;
      }

      id = R.id.tvNextTitle;
      TextView tvNextTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvNextTitle == null) {
        break missingId;
      }

      id = R.id.tvNowBadge;
      TextView tvNowBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvNowBadge == null) {
        break missingId;
      }

      id = R.id.tvNowDesc;
      TextView tvNowDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvNowDesc == null) {
        break missingId;
      }

      id = R.id.tvNowTime;
      TextView tvNowTime = ViewBindings.findChildViewById(rootView, id);
      if (tvNowTime == null) {
        break missingId;
      }

      id = R.id.tvNowTitle;
      TextView tvNowTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvNowTitle == null) {
        break missingId;
      }

      id = R.id.tvNumericInput;
      TextView tvNumericInput = ViewBindings.findChildViewById(rootView, id);
      if (tvNumericInput == null) {
        break missingId;
      }

      id = R.id.tvProgressEndTime;
      TextView tvProgressEndTime = ViewBindings.findChildViewById(rootView, id);
      if (tvProgressEndTime == null) {
        break missingId;
      }

      id = R.id.tvProgressTime;
      TextView tvProgressTime = ViewBindings.findChildViewById(rootView, id);
      if (tvProgressTime == null) {
        break missingId;
      }

      id = R.id.tvQualityBadge;
      TextView tvQualityBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvQualityBadge == null) {
        break missingId;
      }

      // Only reached after all twenty-two checks pass. The root cast throws if the layout root is
      // not a FrameLayout. Arguments must follow the constructor's parameter order, because many
      // share the type TextView and a swap would still compile.
      return new ActivityMainBinding((FrameLayout) rootView, channelMenuContainer,
          channelMenuOverlay, epgBar, etChannelSearch, ivEpgLogo, ivFavoriteEpg, playerView,
          progressBarFill, rvCategories, rvChannelsMenu, tvAudioBadge, tvLoading, tvNextTime,
          tvNextTitle, tvNowBadge, tvNowDesc, tvNowTime, tvNowTitle, tvNumericInput,
          tvProgressEndTime, tvProgressTime, tvQualityBadge);
    }
    // Only the first missing id in lookup order is named; for example, with both tvNowTitle and
    // tvQualityBadge absent, the message names tvNowTitle, and tvQualityBadge is reported only
    // after tvNowTitle is added.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
