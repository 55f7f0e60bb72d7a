/*
 * Wraps the item_season layout: a CardView root with a focus border, a season poster, an episode
 * count and a season name. inflate builds the tree and defers to bind, which takes the root itself
 * as the cardView field and then looks up the four children. If a child is missing, bind throws
 * with that view's resource name. Because the root doubles as cardView, getRoot() and cardView are
 * the same object.
 */
package com.garsanix.ataktv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsanix.ataktv.R;

public final class ItemSeasonBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final View focusBorder;

  @NonNull
  public final ImageView ivSeasonPoster;

  @NonNull
  public final TextView tvEpisodeCount;

  @NonNull
  public final TextView tvSeasonName;

  private ItemSeasonBinding(@NonNull CardView rootView, @NonNull CardView cardView,
      @NonNull View focusBorder, @NonNull ImageView ivSeasonPoster,
      @NonNull TextView tvEpisodeCount, @NonNull TextView tvSeasonName) {
    this.rootView = rootView;
    this.cardView = cardView;
    this.focusBorder = focusBorder;
    this.ivSeasonPoster = ivSeasonPoster;
    this.tvEpisodeCount = tvEpisodeCount;
    this.tvSeasonName = tvSeasonName;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSeasonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSeasonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. attachToParent true attaches with addView, so it
    // needs parent to be non-null.
    View root = inflater.inflate(R.layout.item_season, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSeasonBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The root is cast rather than looked up, so it can never trigger the missing-view error. A
      // root that is not a CardView throws ClassCastException before any child lookup.
      CardView cardView = (CardView) rootView;

      // id is updated before each lookup. If tvEpisodeCount is missing, id equals
      // R.id.tvEpisodeCount when the block exits and tvSeasonName is never searched.
      id = R.id.focusBorder;
      View focusBorder = ViewBindings.findChildViewById(rootView, id);
      if (focusBorder == null) {
        break missingId;
      }

      id = R.id.ivSeasonPoster;
      ImageView ivSeasonPoster = ViewBindings.findChildViewById(rootView, id);
      if (ivSeasonPoster == null) {
        break missingId;
      }

      id = R.id.tvEpisodeCount;
      TextView tvEpisodeCount = ViewBindings.findChildViewById(rootView, id);
      if (tvEpisodeCount == null) {
        break missingId;
      }

      id = R.id.tvSeasonName;
      TextView tvSeasonName = ViewBindings.findChildViewById(rootView, id);
      if (tvSeasonName == null) {
        break missingId;
      }

      return new ItemSeasonBinding((CardView) rootView, cardView, focusBorder, ivSeasonPoster,
          tvEpisodeCount, tvSeasonName);
    }
    // Converts the integer id to its resource name so the message identifies the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
