/*
 * Binds the panel screen's layout, a channel area, a progress bar, a title and three lists, to
 * typed fields so callers can reach them without their own lookups. Inflation and direct binding
 * both finish in bind, which finds six child views under a ConstraintLayout root in a fixed order
 * and builds the object only if all of them are present.
 */
package com.garsanix.ataktv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsanix.ataktv.R;

public final class ActivityPanelBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout layoutChannelArea;

  @NonNull
  public final ProgressBar panelProgressBar;

  @NonNull
  public final RecyclerView rvPanelChannels;

  @NonNull
  public final RecyclerView rvPanelSources;

  @NonNull
  public final RecyclerView rvSources;

  @NonNull
  public final TextView tvPanelTitle;

  /**
   * Reachable only from bind, so every field has passed its null check before it is stored here.
   */
  private ActivityPanelBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout layoutChannelArea, @NonNull ProgressBar panelProgressBar,
      @NonNull RecyclerView rvPanelChannels, @NonNull RecyclerView rvPanelSources,
      @NonNull RecyclerView rvSources, @NonNull TextView tvPanelTitle) {
    this.rootView = rootView;
    this.layoutChannelArea = layoutChannelArea;
    this.panelProgressBar = panelProgressBar;
    this.rvPanelChannels = rvPanelChannels;
    this.rvPanelSources = rvPanelSources;
    this.rvSources = rvSources;
    this.tvPanelTitle = tvPanelTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPanelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater returns the layout's own root; when attachToParent is
    // true, parent must not be null because addView is then called on it.
    View root = inflater.inflate(R.layout.activity_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPanelBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one ends the lookup.
    int id;
    // Lookups run in declaration order and each miss breaks out with id still set to the failed
    // entry: if layoutChannelArea is present but panelProgressBar is not, the message names
    // panelProgressBar and the remaining four views are never searched.
    missingId: {
      id = R.id.layoutChannelArea;
      LinearLayout layoutChannelArea = ViewBindings.findChildViewById(rootView, id);
      if (layoutChannelArea == null) {
        break missingId;
      }

      id = R.id.panelProgressBar;
      ProgressBar panelProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (panelProgressBar == null) {
        break missingId;
      }

      id = R.id.rvPanelChannels;
      RecyclerView rvPanelChannels = ViewBindings.findChildViewById(rootView, id);
      if (rvPanelChannels == null) {
        break missingId;
      }

      id = R.id.rvPanelSources;
      RecyclerView rvPanelSources = ViewBindings.findChildViewById(rootView, id);
      if (rvPanelSources == null) {
        break missingId;
      }

      id = R.id.rv_sources;
      RecyclerView rvSources = ViewBindings.findChildViewById(rootView, id);
      if (rvSources == null) {
        break missingId;
      }

      id = R.id.tvPanelTitle;
      TextView tvPanelTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPanelTitle == null) {
        break missingId;
      }

      // The root is cast only at this point, so a root that is not a ConstraintLayout throws
      // ClassCastException even though every child was found.
      return new ActivityPanelBinding((ConstraintLayout) rootView, layoutChannelArea,
          panelProgressBar, rvPanelChannels, rvPanelSources, rvSources, tvPanelTitle);
    }
    // Converts the failed numeric id into its resource name so the exception text says which view
    // is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
