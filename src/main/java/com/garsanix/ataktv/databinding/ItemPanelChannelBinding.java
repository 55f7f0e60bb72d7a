/*
 * Wraps the item_panel_channel layout: a CardView root holding a channel logo ImageView and a
 * channel name TextView. inflate builds the tree and passes it to bind, which finds the logo and
 * then the name. If either is absent, bind fails with the resource name of the first missing id.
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

public final class ItemPanelChannelBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView ivPanelChannelLogo;

  @NonNull
  public final TextView tvPanelChannelName;

  private ItemPanelChannelBinding(@NonNull CardView rootView, @NonNull ImageView ivPanelChannelLogo,
      @NonNull TextView tvPanelChannelName) {
    this.rootView = rootView;
    this.ivPanelChannelLogo = ivPanelChannelLogo;
    this.tvPanelChannelName = tvPanelChannelName;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPanelChannelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPanelChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent gives the root its layout params, and attaching is done by hand below, so
    // attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.item_panel_channel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPanelChannelBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // id is set before each lookup so the code after the block can report which view was
      // missing. With only the logo present, id ends as R.id.tvPanelChannelName.
      id = R.id.ivPanelChannelLogo;
      ImageView ivPanelChannelLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivPanelChannelLogo == null) {
        break missingId;
      }

      id = R.id.tvPanelChannelName;
      TextView tvPanelChannelName = ViewBindings.findChildViewById(rootView, id);
      if (tvPanelChannelName == null) {
        break missingId;
      }

      // The cast to CardView assumes the layout's root type. A different root raises
      // ClassCastException instead of the missing-view error.
      return new ItemPanelChannelBinding((CardView) rootView, ivPanelChannelLogo,
          tvPanelChannelName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
