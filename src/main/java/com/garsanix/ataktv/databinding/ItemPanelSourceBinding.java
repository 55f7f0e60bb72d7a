/*
 * Wraps the item_panel_source layout: a CardView root with a source logo, a LinearLayout container
 * and a source name label. inflate creates the views and hands the root to bind, which resolves
 * the three children in order and throws on the first one not found, naming it by resource name.
 * Only a fully resolved set reaches the private constructor, so all fields are non-null.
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
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsanix.ataktv.R;

public final class ItemPanelSourceBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView ivSourceLogo;

  @NonNull
  public final LinearLayout lnrSourceContainer;

  @NonNull
  public final TextView tvSourceName;

  private ItemPanelSourceBinding(@NonNull CardView rootView, @NonNull ImageView ivSourceLogo,
      @NonNull LinearLayout lnrSourceContainer, @NonNull TextView tvSourceName) {
    this.rootView = rootView;
    this.ivSourceLogo = ivSourceLogo;
    this.lnrSourceContainer = lnrSourceContainer;
    this.tvSourceName = tvSourceName;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPanelSourceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPanelSourceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent without attaching applies its layout params. attachToParent
    // true then calls addView, so it needs parent to be non-null.
    View root = inflater.inflate(R.layout.item_panel_source, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPanelSourceBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups go logo, container, then name, each updating id first. If lnrSourceContainer is
    // missing, the block exits with id equal to R.id.lnrSourceContainer and tvSourceName is never
    // looked up.
    missingId: {
      id = R.id.ivSourceLogo;
      ImageView ivSourceLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivSourceLogo == null) {
        break missingId;
      }

      id = R.id.lnrSourceContainer;
      LinearLayout lnrSourceContainer = ViewBindings.findChildViewById(rootView, id);
      if (lnrSourceContainer == null) {
        break missingId;
      }

      id = R.id.tvSourceName;
      TextView tvSourceName = ViewBindings.findChildViewById(rootView, id);
      if (tvSourceName == null) {
        break missingId;
      }

      return new ItemPanelSourceBinding((CardView) rootView, ivSourceLogo, lnrSourceContainer,
          tvSourceName);
    }
    // This is only reached via a break, so id is the first view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
