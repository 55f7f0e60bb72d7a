/*
 * Holds typed references to the views of the item_vod card layout: a focus border, the poster
 * image, a progress row with its ProgressBar and text, and the rating, title and year labels. Both
 * inflate overloads route into bind. bind resolves all eight children in a fixed order and throws
 * on the first one that is absent, so every public field of a returned binding is non-null.
 * getRoot returns the card so it can be placed in a list or container.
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

public final class ItemVodBinding implements ViewBinding {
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

  private ItemVodBinding(@NonNull CardView rootView, @NonNull View focusBorder,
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
  public static ItemVodBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemVodBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent is passed only so the inflater can derive layout params for the root. The root is
    // attached by addView afterwards, and only when attachToParent is true, in which case parent
    // must not be null.
    View root = inflater.inflate(R.layout.item_vod, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemVodBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Breaking out of this labeled block skips the constructor and falls through to the exception
    // below. The id variable, set just before each lookup, then still holds the id that failed.
    missingId: {
      // Lookups search the descendants of rootView in this order. If, for example, both
      // focusBorder and tvYear were absent, the message would name focusBorder, because it is
      // checked first.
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

      // The root is cast only after all lookups succeed. A root that is not a CardView throws
      // ClassCastException here rather than the missing-view error.
      return new ItemVodBinding((CardView) rootView, focusBorder, ivPoster, layoutProgress,
          progressBar, tvImdbRating, tvProgressText, tvTitle, tvYear);
    }
    // getResourceName converts the numeric id into its full resource name for the message. It
    // throws Resources.NotFoundException if the id has no name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
