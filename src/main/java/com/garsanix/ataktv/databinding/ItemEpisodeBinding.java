/*
 * Wraps the item_episode layout. Its root CardView holds a focus border, a thumbnail, a watched
 * marker, a progress row with bar and text, and duration, name and number labels. inflate builds
 * the tree and defers to bind, which casts the root to CardView and then resolves eight children
 * one at a time inside a labelled block. The first missing child aborts the block and is reported
 * by resource name. A holder is built only when all children are present, so every field is
 * non-null.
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

public final class ItemEpisodeBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  /**
   * Holds the same object as rootView, because bind fills it by casting the root rather than
   * looking up a child.
   */
  @NonNull
  public final CardView cardView;

  @NonNull
  public final View focusBorder;

  @NonNull
  public final ImageView ivThumbnail;

  @NonNull
  public final ImageView ivWatched;

  @NonNull
  public final LinearLayout layoutProgress;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvEpisodeName;

  @NonNull
  public final TextView tvEpisodeNumber;

  @NonNull
  public final TextView tvProgressText;

  private ItemEpisodeBinding(@NonNull CardView rootView, @NonNull CardView cardView,
      @NonNull View focusBorder, @NonNull ImageView ivThumbnail, @NonNull ImageView ivWatched,
      @NonNull LinearLayout layoutProgress, @NonNull ProgressBar progressBar,
      @NonNull TextView tvDuration, @NonNull TextView tvEpisodeName,
      @NonNull TextView tvEpisodeNumber, @NonNull TextView tvProgressText) {
    this.rootView = rootView;
    this.cardView = cardView;
    this.focusBorder = focusBorder;
    this.ivThumbnail = ivThumbnail;
    this.ivWatched = ivWatched;
    this.layoutProgress = layoutProgress;
    this.progressBar = progressBar;
    this.tvDuration = tvDuration;
    this.tvEpisodeName = tvEpisodeName;
    this.tvEpisodeNumber = tvEpisodeNumber;
    this.tvProgressText = tvProgressText;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemEpisodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemEpisodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is passed only for layout params and attachment happens below, so attachToParent true
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.item_episode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemEpisodeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The root is reused as the cardView field with no id lookup, so no missing-view error can
      // name it. A root that is not a CardView fails here with ClassCastException before any
      // lookup.
      CardView cardView = (CardView) rootView;

      // From here on, each lookup records its id first, so a break carries the id of the view that
      // was not found. For example, if ivWatched is missing after focusBorder and ivThumbnail were
      // found, id equals R.id.ivWatched and the message names that view.
      id = R.id.focusBorder;
      View focusBorder = ViewBindings.findChildViewById(rootView, id);
      if (focusBorder == null) {
        break missingId;
      }

      id = R.id.ivThumbnail;
      ImageView ivThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (ivThumbnail == null) {
        break missingId;
      }

      id = R.id.ivWatched;
      ImageView ivWatched = ViewBindings.findChildViewById(rootView, id);
      if (ivWatched == null) {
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

      id = R.id.tvDuration;
      TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvDuration == null) {
        break missingId;
      }

      id = R.id.tvEpisodeName;
      TextView tvEpisodeName = ViewBindings.findChildViewById(rootView, id);
      if (tvEpisodeName == null) {
        break missingId;
      }

      id = R.id.tvEpisodeNumber;
      TextView tvEpisodeNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvEpisodeNumber == null) {
        break missingId;
      }

      id = R.id.tvProgressText;
      TextView tvProgressText = ViewBindings.findChildViewById(rootView, id);
      if (tvProgressText == null) {
        break missingId;
      }

      // rootView is passed twice, as the root and as cardView, so getRoot() and cardView return
      // the same instance.
      return new ItemEpisodeBinding((CardView) rootView, cardView, focusBorder, ivThumbnail,
          ivWatched, layoutProgress, progressBar, tvDuration, tvEpisodeName, tvEpisodeNumber,
          tvProgressText);
    }
    // This is reached only through a break, when id still holds the missing view's id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
