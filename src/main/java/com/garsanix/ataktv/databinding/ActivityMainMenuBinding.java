/*
 * Binds the main menu layout's views to typed fields so an activity can reach its buttons, clock,
 * weather, featured lists and exit dialog without repeated lookups. A caller either inflates the
 * layout through one of the two inflate methods or hands an existing view tree to bind, and both
 * paths end in bind. bind looks up twenty-two child views by id, uses the root itself as the
 * playback background, and builds the object through the private constructor. Once built, every
 * field refers to a view in the tree returned by getRoot; a missing view stops construction with
 * an exception naming its id.
 */
package com.garsanix.ataktv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsanix.ataktv.R;

/**
 * Holds references only and keeps no other state, so the views stay reachable as long as this
 * object is.
 */
public final class ActivityMainMenuBinding implements ViewBinding {
  /**
   * Root of the bound tree; ivRadioPlaybackBg holds this same object.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnExitNo;

  @NonNull
  public final Button btnExitYes;

  @NonNull
  public final LinearLayout btnLiveTv;

  @NonNull
  public final LinearLayout btnMovies;

  @NonNull
  public final LinearLayout btnPanels;

  @NonNull
  public final LinearLayout btnSeries;

  @NonNull
  public final LinearLayout btnSettings;

  @NonNull
  public final FrameLayout exitDialogContainer;

  /**
   * Not a child view: bind assigns the root itself here, so changing its background or visibility
   * affects the whole screen.
   */
  @NonNull
  public final ConstraintLayout ivRadioPlaybackBg;

  @NonNull
  public final LinearLayout llClock;

  @NonNull
  public final LinearLayout llWeather;

  @NonNull
  public final LinearLayout menuButtons;

  @NonNull
  public final RecyclerView rvFeatured;

  @NonNull
  public final RecyclerView rvFeaturedChannels;

  @NonNull
  public final LinearLayout topRightContainer;

  @NonNull
  public final TextView tvClock;

  @NonNull
  public final TextView tvCopyright;

  @NonNull
  public final TextView tvDate;

  @NonNull
  public final TextView tvFeaturedChannelsTitle;

  @NonNull
  public final TextView tvFeaturedTitle;

  @NonNull
  public final TextView tvWeatherCity;

  @NonNull
  public final TextView tvWeatherIcon;

  @NonNull
  public final TextView tvWeatherTemp;

  /**
   * Private so that bind is the only way to create an instance, which means each field has already
   * passed bind's null check; the arguments are stored as given without further checks.
   */
  private ActivityMainMenuBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnExitNo,
      @NonNull Button btnExitYes, @NonNull LinearLayout btnLiveTv, @NonNull LinearLayout btnMovies,
      @NonNull LinearLayout btnPanels, @NonNull LinearLayout btnSeries,
      @NonNull LinearLayout btnSettings, @NonNull FrameLayout exitDialogContainer,
      @NonNull ConstraintLayout ivRadioPlaybackBg, @NonNull LinearLayout llClock,
      @NonNull LinearLayout llWeather, @NonNull LinearLayout menuButtons,
      @NonNull RecyclerView rvFeatured, @NonNull RecyclerView rvFeaturedChannels,
      @NonNull LinearLayout topRightContainer, @NonNull TextView tvClock,
      @NonNull TextView tvCopyright, @NonNull TextView tvDate,
      @NonNull TextView tvFeaturedChannelsTitle, @NonNull TextView tvFeaturedTitle,
      @NonNull TextView tvWeatherCity, @NonNull TextView tvWeatherIcon,
      @NonNull TextView tvWeatherTemp) {
    this.rootView = rootView;
    this.btnExitNo = btnExitNo;
    this.btnExitYes = btnExitYes;
    this.btnLiveTv = btnLiveTv;
    this.btnMovies = btnMovies;
    this.btnPanels = btnPanels;
    this.btnSeries = btnSeries;
    this.btnSettings = btnSettings;
    this.exitDialogContainer = exitDialogContainer;
    this.ivRadioPlaybackBg = ivRadioPlaybackBg;
    this.llClock = llClock;
    this.llWeather = llWeather;
    this.menuButtons = menuButtons;
    this.rvFeatured = rvFeatured;
    this.rvFeaturedChannels = rvFeaturedChannels;
    this.topRightContainer = topRightContainer;
    this.tvClock = tvClock;
    this.tvCopyright = tvCopyright;
    this.tvDate = tvDate;
    this.tvFeaturedChannelsTitle = tvFeaturedChannelsTitle;
    this.tvFeaturedTitle = tvFeaturedTitle;
    this.tvWeatherCity = tvWeatherCity;
    this.tvWeatherIcon = tvWeatherIcon;
    this.tvWeatherTemp = tvWeatherTemp;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same ConstraintLayout that bind received, which is also the object held in
    // ivRadioPlaybackBg.
    return rootView;
  }

  @NonNull
  public static ActivityMainMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the new tree is attached nowhere and the caller must place it,
    // for example as an activity's content view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build layout params for the root, but attachToRoot
    // is false so the call returns the inflated layout's root rather than the parent; attaching is
    // done in the next step instead.
    View root = inflater.inflate(R.layout.activity_main_menu, parent, false);
    // When attachToParent is true the parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate paths end here, so an inflated layout that lacks any required id fails the same
    // way as a view tree passed straight to bind.
    return bind(root);
  }

  @NonNull
  public static ActivityMainMenuBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one ends the lookup.
    int id;
    // Every failed lookup breaks out of this labeled block, while the success path returns from
    // inside it, so the code after the block runs only when a view is missing.
    missingId: {
      // id is reassigned before each lookup so that after a break it holds the id that failed: if
      // btnExitNo is found but btnExitYes is not, id equals R.id.btnExitYes and the exception
      // names that entry, and no later view is searched.
      id = R.id.btnExitNo;
      Button btnExitNo = ViewBindings.findChildViewById(rootView, id);
      if (btnExitNo == null) {
        break missingId;
      }

      id = R.id.btnExitYes;
      Button btnExitYes = ViewBindings.findChildViewById(rootView, id);
      if (btnExitYes == null) {
        break missingId;
      }

      id = R.id.btn_live_tv;
      LinearLayout btnLiveTv = ViewBindings.findChildViewById(rootView, id);
      if (btnLiveTv == null) {
        break missingId;
      }

      id = R.id.btn_movies;
      LinearLayout btnMovies = ViewBindings.findChildViewById(rootView, id);
      if (btnMovies == null) {
        break missingId;
      }

      id = R.id.btn_panels;
      LinearLayout btnPanels = ViewBindings.findChildViewById(rootView, id);
      if (btnPanels == null) {
        break missingId;
      }

      id = R.id.btn_series;
      LinearLayout btnSeries = ViewBindings.findChildViewById(rootView, id);
      if (btnSeries == null) {
        break missingId;
      }

      id = R.id.btn_settings;
      LinearLayout btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.exitDialogContainer;
      FrameLayout exitDialogContainer = ViewBindings.findChildViewById(rootView, id);
      if (exitDialogContainer == null) {
        break missingId;
      }

      // The root is cast rather than searched, so this step cannot break out of the block; a root
      // that is not a ConstraintLayout throws ClassCastException here instead of the missing-view
      // exception.
      ConstraintLayout ivRadioPlaybackBg = (ConstraintLayout) rootView;

      id = R.id.ll_clock;
      LinearLayout llClock = ViewBindings.findChildViewById(rootView, id);
      if (llClock == null) {
        break missingId;
      }

      id = R.id.ll_weather;
      LinearLayout llWeather = ViewBindings.findChildViewById(rootView, id);
      if (llWeather == null) {
        break missingId;
      }

      id = R.id.menu_buttons;
      LinearLayout menuButtons = ViewBindings.findChildViewById(rootView, id);
      if (menuButtons == null) {
        break missingId;
      }

      id = R.id.rvFeatured;
      RecyclerView rvFeatured = ViewBindings.findChildViewById(rootView, id);
      if (rvFeatured == null) {
        break missingId;
      }

      id = R.id.rv_featured_channels;
      RecyclerView rvFeaturedChannels = ViewBindings.findChildViewById(rootView, id);
      if (rvFeaturedChannels == null) {
        break missingId;
      }

      id = R.id.top_right_container;
      LinearLayout topRightContainer = ViewBindings.findChildViewById(rootView, id);
      if (topRightContainer == null) {
        break missingId;
      }

      id = R.id.tv_clock;
      TextView tvClock = ViewBindings.findChildViewById(rootView, id);
      if (tvClock == null) {
        break missingId;
      }

      id = R.id.tv_copyright;
      TextView tvCopyright = ViewBindings.findChildViewById(rootView, id);
      if (tvCopyright == null) {
        break missingId;
      }

      id = R.id.tv_date;
      TextView tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
        break missingId;
      }

      id = R.id.tv_featured_channels_title;
      TextView tvFeaturedChannelsTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvFeaturedChannelsTitle == null) {
        break missingId;
      }

      id = R.id.tv_featured_title;
      TextView tvFeaturedTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvFeaturedTitle == null) {
        break missingId;
      }

      id = R.id.tv_weather_city;
      TextView tvWeatherCity = ViewBindings.findChildViewById(rootView, id);
      if (tvWeatherCity == null) {
        break missingId;
      }

      id = R.id.tv_weather_icon;
      TextView tvWeatherIcon = ViewBindings.findChildViewById(rootView, id);
      if (tvWeatherIcon == null) {
        break missingId;
      }

      id = R.id.tv_weather_temp;
      TextView tvWeatherTemp = ViewBindings.findChildViewById(rootView, id);
      if (tvWeatherTemp == null) {
        break missingId;
      }

      // Reached only when all twenty-two lookups succeeded; the same cast root becomes both
      // rootView and ivRadioPlaybackBg.
      return new ActivityMainMenuBinding((ConstraintLayout) rootView, btnExitNo, btnExitYes,
          btnLiveTv, btnMovies, btnPanels, btnSeries, btnSettings, exitDialogContainer,
          ivRadioPlaybackBg, llClock, llWeather, menuButtons, rvFeatured, rvFeaturedChannels,
          topRightContainer, tvClock, tvCopyright, tvDate, tvFeaturedChannelsTitle, tvFeaturedTitle,
          tvWeatherCity, tvWeatherIcon, tvWeatherTemp);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message, and
    // throws Resources.NotFoundException if the id is not a known resource.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers of bind and inflate never receive a partly
    // bound object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
