/*
 * Holds typed references to the views of the episode list layout, so callers skip repeated id
 * lookups. Either inflate overload builds the view tree and passes its root to bind, which finds
 * each required child by id and creates the binding only when all ten are present. If one is
 * absent, bind throws an exception naming that id. The root must be a LinearLayout, since bind
 * casts it to that type, and each instance stays tied to the one tree it was built from.
 */
package com.garsanix.ataktv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsanix.ataktv.R;

/**
 * The constructor is private, so instances come only from bind, and every public field is non-null
 * because bind returns only after each lookup succeeds.
 */
public final class ActivityEpisodeListBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot; its type is LinearLayout because bind casts the
   * root to that class.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivPoster;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView rvEpisodes;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView tvDescription;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvGenre;

  @NonNull
  public final TextView tvRating;

  @NonNull
  public final TextView tvSeriesName;

  @NonNull
  public final TextView tvYear;

  private ActivityEpisodeListBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivPoster,
      @NonNull ProgressBar progressBar, @NonNull RecyclerView rvEpisodes, @NonNull Toolbar toolbar,
      @NonNull TextView tvDescription, @NonNull TextView tvEmpty, @NonNull TextView tvGenre,
      @NonNull TextView tvRating, @NonNull TextView tvSeriesName, @NonNull TextView tvYear) {
    this.rootView = rootView;
    this.ivPoster = ivPoster;
    this.progressBar = progressBar;
    this.rvEpisodes = rvEpisodes;
    this.toolbar = toolbar;
    this.tvDescription = tvDescription;
    this.tvEmpty = tvEmpty;
    this.tvGenre = tvGenre;
    this.tvRating = tvRating;
    this.tvSeriesName = tvSeriesName;
    this.tvYear = tvYear;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEpisodeListBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no parent layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEpisodeListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when a parent is given, so the parent only supplies layout params
    // and the returned view is the layout root rather than the parent.
    View root = inflater.inflate(R.layout.activity_episode_list, parent, false);
    // When attachToParent is true, parent must be non-null, otherwise addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any already inflated tree of this layout, and looks up the views under rootView in
   * the fixed order below.
   */
  @NonNull
  public static ActivityEpisodeListBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which names it in the error.
    int id;
    missingId: {
      id = R.id.iv_poster;
      ImageView ivPoster = ViewBindings.findChildViewById(rootView, id);
      if (ivPoster == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rv_episodes;
      RecyclerView rvEpisodes = ViewBindings.findChildViewById(rootView, id);
      if (rvEpisodes == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_description;
      TextView tvDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvDescription == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tv_genre;
      TextView tvGenre = ViewBindings.findChildViewById(rootView, id);
      if (tvGenre == null) {
        break missingId;
      }

      id = R.id.tv_rating;
      TextView tvRating = ViewBindings.findChildViewById(rootView, id);
      if (tvRating == null) {
        break missingId;
      }

      id = R.id.tv_series_name;
      TextView tvSeriesName = ViewBindings.findChildViewById(rootView, id);
      if (tvSeriesName == null) {
        break missingId;
      }

      id = R.id.tv_year;
      TextView tvYear = ViewBindings.findChildViewById(rootView, id);
      if (tvYear == null) {
        break missingId;
      }

      // Reached only when all ten lookups returned a view; the cast throws a ClassCastException if
      // the layout root is not a LinearLayout.
      return new ActivityEpisodeListBinding((LinearLayout) rootView, ivPoster, progressBar,
          rvEpisodes, toolbar, tvDescription, tvEmpty, tvGenre, tvRating, tvSeriesName, tvYear);
    }
    // Turns the numeric id of the first view not found into its resource name, of the form
    // package:id/tv_year for a missing tv_year. When several views are missing, only the earliest
    // in lookup order is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
