/*
 * Holds typed references to the views of the item_vod_poster card layout. These are a focus
 * border, the poster image, a progress row with its bar and text, and the rating, title and year
 * labels. Either inflate overload creates the view tree and hands it to bind. bind looks up each
 * child once, in field order, and refuses to build a binding if any is absent. A caller that gets
 * a binding back can therefore use every field without null checks, and getRoot gives the card for
 * adding to a container.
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
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsanix.ataktv.R;

public final class ItemVodPosterBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final View focusBorder;

  @NonNull
  public final ImageView ivPoster;

  @NonNull
  public final LinearLayout layoutProgress;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView tvImdbRating;

  @NonNull
  public final TextView tvProgressText;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvYear;

  private ItemVodPosterBinding(@NonNull CardView rootView, @NonNull View focusBorder,
      @NonNull ImageView ivPoster, @NonNull LinearLayout layoutProgress,
      @NonNull ProgressBar progressBar, @NonNull TextView tvImdbRating,
      @NonNull TextView tvProgressText, @NonNull TextView tvTitle, @NonNull TextView tvYear) {
    this.rootView = rootView;
    this.focusBorder = focusBorder;
    this.ivPoster = ivPoster;
    this.layoutProgress = layoutProgress;
    this.progressBar = progressBar;
    this.tvImdbRating = tvImdbRating;
    this.tvProgressText = tvProgressText;
    this.tvTitle = tvTitle;
    this.tvYear = tvYear;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemVodPosterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemVodPosterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the root layout params that match that
    // parent. addView then attaches it only on request, which requires a non-null parent.
    View root = inflater.inflate(R.layout.item_vod_poster, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemVodPosterBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup records its id first, so a break from this block leaves id naming the view that
    // was not found. The code after the block reports that view by name instead of failing later
    // with an unexplained null.
    missingId: {
      // Children are searched among the descendants of rootView. If several are missing, only the
      // first in this sequence is reported. For example, with layoutProgress and tvTitle both
      // absent, the message names layoutProgress.
      id = R.id.focusBorder;
      View focusBorder = ViewBindings.findChildViewById(rootView, id);
      if (focusBorder == null) {
        break missingId;
      }

      id = R.id.ivPoster;
      ImageView ivPoster = ViewBindings.findChildViewById(rootView, id);
      if (ivPoster == null) {
        break missingId;
      }

      id = R.id.layoutProgress;
      LinearLayout layoutProgress = ViewBindings.findChildViewById(rootView, id);
      if (layoutProgress == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tvImdbRating;
      TextView tvImdbRating = ViewBindings.findChildViewById(rootView, id);
      if (tvImdbRating == null) {
        break missingId;
      }

      id = R.id.tvProgressText;
      TextView tvProgressText = ViewBindings.findChildViewById(rootView, id);
      if (tvProgressText == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvYear;
      TextView tvYear = ViewBindings.findChildViewById(rootView, id);
      if (tvYear == null) {
        break missingId;
      }

      // This cast runs after every lookup has passed. A root that is not a CardView raises
      // ClassCastException here, not the missing-view exception.
      return new ItemVodPosterBinding((CardView) rootView, focusBorder, ivPoster, layoutProgress,
          progressBar, tvImdbRating, tvProgressText, tvTitle, tvYear);
    }
    // The numeric id becomes its resource name here. An id with no name would throw
    // Resources.NotFoundException instead of the intended message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
