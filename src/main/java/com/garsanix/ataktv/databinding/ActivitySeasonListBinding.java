/*
 * Binds the season list screen's toolbar, poster, series details, season list, progress bar and
 * empty-state text to typed fields. inflate produces the tree and hands it to bind, which checks
 * ten child views under a LinearLayout root in field order and either builds the object or throws
 * naming the first missing id. Every field is non-null once an instance exists, so callers need no
 * null checks before using them.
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

public final class ActivitySeasonListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivPoster;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView rvSeasons;

  /**
   * Typed as the AndroidX Toolbar, so the view at this id must be that class; any other type fails
   * the implicit cast when bind assigns it.
   */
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

  /**
   * Private so that instances come only from bind, after each of the ten views was found.
   */
  private ActivitySeasonListBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivPoster,
      @NonNull ProgressBar progressBar, @NonNull RecyclerView rvSeasons, @NonNull Toolbar toolbar,
      @NonNull TextView tvDescription, @NonNull TextView tvEmpty, @NonNull TextView tvGenre,
      @NonNull TextView tvRating, @NonNull TextView tvSeriesName, @NonNull TextView tvYear) {
    this.rootView = rootView;
    this.ivPoster = ivPoster;
    this.progressBar = progressBar;
    this.rvSeasons = rvSeasons;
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
  public static ActivitySeasonListBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the tree is left unattached and its root gets no layout params from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySeasonListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done separately below so the inflater returns this layout's root;
    // attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_season_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySeasonListBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one ends the lookup.
    int id;
    // A miss at any step breaks out with id holding that step's id: if ivPoster, progressBar and
    // rvSeasons are found but toolbar is not, the exception names toolbar and the six text views
    // after it are not searched.
    missingId: {
      id = R.id.ivPoster;
      ImageView ivPoster = ViewBindings.findChildViewById(rootView, id);
      if (ivPoster == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rvSeasons;
      RecyclerView rvSeasons = ViewBindings.findChildViewById(rootView, id);
      if (rvSeasons == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvDescription;
      TextView tvDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvDescription == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tvGenre;
      TextView tvGenre = ViewBindings.findChildViewById(rootView, id);
      if (tvGenre == null) {
        break missingId;
      }

      id = R.id.tvRating;
      TextView tvRating = ViewBindings.findChildViewById(rootView, id);
      if (tvRating == null) {
        break missingId;
      }

      id = R.id.tvSeriesName;
      TextView tvSeriesName = ViewBindings.findChildViewById(rootView, id);
      if (tvSeriesName == null) {
        break missingId;
      }

      id = R.id.tvYear;
      TextView tvYear = ViewBindings.findChildViewById(rootView, id);
      if (tvYear == null) {
        break missingId;
      }

      // Reached only when all ten views exist; the root is cast here, so a root that is not a
      // LinearLayout throws ClassCastException at this point.
      return new ActivitySeasonListBinding((LinearLayout) rootView, ivPoster, progressBar,
          rvSeasons, toolbar, tvDescription, tvEmpty, tvGenre, tvRating, tvSeriesName, tvYear);
    }
    // Turns the failed id into its resource name, which is appended to the fixed message before
    // the NullPointerException is thrown.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
