/*
 * Holds references to the views of the radio playback layout: a FrameLayout root, a channel name
 * label and a container for VU meter views. Both inflate overloads create the tree and pass it to
 * bind. bind uses the root itself as ivRadioPlaybackBg and then looks up the two children. It
 * throws, naming the id, if either child is absent.
 */
package com.garsanix.ataktv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsanix.ataktv.R;

public final class ViewRadioPlaybackBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout ivRadioPlaybackBg;

  @NonNull
  public final TextView tvRadioChannelName;

  @NonNull
  public final LinearLayout vuMeterContainer;

  private ViewRadioPlaybackBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout ivRadioPlaybackBg, @NonNull TextView tvRadioChannelName,
      @NonNull LinearLayout vuMeterContainer) {
    this.rootView = rootView;
    this.ivRadioPlaybackBg = ivRadioPlaybackBg;
    this.tvRadioChannelName = tvRadioChannelName;
    this.vuMeterContainer = vuMeterContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewRadioPlaybackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewRadioPlaybackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_radio_playback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewRadioPlaybackBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // ivRadioPlaybackBg is the root view itself, the same object later stored as rootView, so no
      // lookup is needed. The cast throws ClassCastException if the root is not a FrameLayout.
      FrameLayout ivRadioPlaybackBg = (FrameLayout) rootView;

      // The channel name is looked up before the meter container. If both are absent, id still
      // holds tvRadioChannelName at the break, and the message names that view.
      id = R.id.tvRadioChannelName;
      TextView tvRadioChannelName = ViewBindings.findChildViewById(rootView, id);
      if (tvRadioChannelName == null) {
        break missingId;
      }

      id = R.id.vuMeterContainer;
      LinearLayout vuMeterContainer = ViewBindings.findChildViewById(rootView, id);
      if (vuMeterContainer == null) {
        break missingId;
      }

      return new ViewRadioPlaybackBinding((FrameLayout) rootView, ivRadioPlaybackBg,
          tvRadioChannelName, vuMeterContainer);
    }
    // The id left by the failed lookup is turned into its resource name so the exception names the
    // absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
