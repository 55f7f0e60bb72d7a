/*
 * Wraps the item_channel_thumb layout, giving a LinearLayout root with a thumbnail logo ImageView
 * and a name TextView. inflate creates the tree and passes it to bind, which resolves both
 * children before constructing the holder.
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

public final class ItemChannelThumbBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivThumbLogo;

  @NonNull
  public final TextView tvThumbName;

  private ItemChannelThumbBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivThumbLogo,
      @NonNull TextView tvThumbName) {
    this.rootView = rootView;
    this.ivThumbLogo = ivThumbLogo;
    this.tvThumbName = tvThumbName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChannelThumbBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChannelThumbBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the root itself. attachToParent true adds it with addView and
    // therefore requires parent to be non-null.
    View root = inflater.inflate(R.layout.item_channel_thumb, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChannelThumbBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in field order, logo then name. id always holds the id of the lookup that just
    // ran, so when tvThumbName is missing the error names tvThumbName even though the logo was
    // found.
    missingId: {
      id = R.id.ivThumbLogo;
      ImageView ivThumbLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivThumbLogo == null) {
        break missingId;
      }

      id = R.id.tvThumbName;
      TextView tvThumbName = ViewBindings.findChildViewById(rootView, id);
      if (tvThumbName == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout. Any other root type raises
      // ClassCastException here rather than the missing-view error.
      return new ItemChannelThumbBinding((LinearLayout) rootView, ivThumbLogo, tvThumbName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
