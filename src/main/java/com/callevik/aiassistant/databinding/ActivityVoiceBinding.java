/*
 * Binds the voice screen layout to three final, non-null fields: a CharlieView, a settings image
 * button and a status text under a LinearLayout root. inflate builds R.layout.activity_voice and
 * gives its root to bind. bind looks up each view by id and throws, naming the id, as soon as one
 * is missing.
 */
package com.callevik.aiassistant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.callevik.aiassistant.CharlieView;
import com.callevik.aiassistant.R;

public final class ActivityVoiceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CharlieView charlieView;

  @NonNull
  public final ImageButton settingsButton;

  @NonNull
  public final TextView statusText;

  /**
   * Private; bind is the only caller and passes views already checked for null.
   */
  private ActivityVoiceBinding(@NonNull LinearLayout rootView, @NonNull CharlieView charlieView,
      @NonNull ImageButton settingsButton, @NonNull TextView statusText) {
    this.rootView = rootView;
    this.charlieView = charlieView;
    this.settingsButton = settingsButton;
    this.statusText = statusText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVoiceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes inflate return the layout root instead of parent, which is what bind expects.
    View root = inflater.inflate(R.layout.activity_voice, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVoiceBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one breaks out to the error below.
    int id;
    missingId: {
      id = R.id.charlieView;
      // Assigning to CharlieView requires the element with this id to be that class or a subclass;
      // otherwise a ClassCastException is thrown.
      CharlieView charlieView = ViewBindings.findChildViewById(rootView, id);
      if (charlieView == null) {
        break missingId;
      }

      id = R.id.settingsButton;
      ImageButton settingsButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsButton == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new ActivityVoiceBinding((LinearLayout) rootView, charlieView, settingsButton,
          statusText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
