/*
 * Wraps the item_poster layout: a LinearLayout root holding a LinearLayout bound as btnWatch, a
 * tvWatchText label, a poster image and a title. inflate builds the tree and delegates to bind,
 * which resolves the four views in order and stops at the first missing one, reporting its
 * resource name. A holder exists only when every view was found.
 */
package com.garsanix.ataktv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsanix.ataktv.R;

public final class ItemPosterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout btnWatch;

  @NonNull
  public final ImageView ivPoster;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvWatchText;

  private ItemPosterBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout btnWatch,
      @NonNull ImageView ivPoster, @NonNull TextView tvTitle, @NonNull TextView tvWatchText) {
    this.rootView = rootView;
    this.btnWatch = btnWatch;
    this.ivPoster = ivPoster;
    this.tvTitle = tvTitle;
    this.tvWatchText = tvWatchText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPosterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPosterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params during inflation. attachToParent true adds the
    // view by hand and requires a non-null parent.
    View root = inflater.inflate(R.layout.item_poster, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPosterBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup writes id before searching, so on a break id names the missing view. For
    // example, if only tvWatchText is absent, three lookups succeed and the error names
    // tvWatchText.
    missingId: {
      id = R.id.btnWatch;
      LinearLayout btnWatch = ViewBindings.findChildViewById(rootView, id);
      if (btnWatch == null) {
        break missingId;
      }

      id = R.id.ivPoster;
      ImageView ivPoster = ViewBindings.findChildViewById(rootView, id);
      if (ivPoster == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvWatchText;
      TextView tvWatchText = ViewBindings.findChildViewById(rootView, id);
      if (tvWatchText == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException even after all
      // four lookups succeed.
      return new ItemPosterBinding((LinearLayout) rootView, btnWatch, ivPoster, tvTitle,
          tvWatchText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
