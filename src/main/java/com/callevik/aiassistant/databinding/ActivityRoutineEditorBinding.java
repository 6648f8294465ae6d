/*
 * Binds the routine editor layout to three final, non-null fields: an add button, an empty-state
 * text and a list view under a LinearLayout root. inflate builds R.layout.activity_routine_editor
 * and passes its root to bind. bind looks up each child by id and throws on the first one missing,
 * so a binding exists only when all three are present.
 */
package com.callevik.aiassistant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.callevik.aiassistant.R;

public final class ActivityRoutineEditorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button addRoutineButton;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final ListView routinesListView;

  private ActivityRoutineEditorBinding(@NonNull LinearLayout rootView,
      @NonNull Button addRoutineButton, @NonNull TextView emptyText,
      @NonNull ListView routinesListView) {
    this.rootView = rootView;
    this.addRoutineButton = addRoutineButton;
    this.emptyText = emptyText;
    this.routinesListView = routinesListView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRoutineEditorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRoutineEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps inflate returning the layout root rather than parent; attaching happens
    // separately below.
    View root = inflater.inflate(R.layout.activity_routine_editor, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRoutineEditorBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one breaks out to the error below.
    int id;
    missingId: {
      // id tracks the current lookup so the error below can name whichever view was absent.
      id = R.id.addRoutineButton;
      Button addRoutineButton = ViewBindings.findChildViewById(rootView, id);
      if (addRoutineButton == null) {
        break missingId;
      }

      id = R.id.emptyText;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.routinesListView;
      ListView routinesListView = ViewBindings.findChildViewById(rootView, id);
      if (routinesListView == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the view given to bind is not a LinearLayout.
      return new ActivityRoutineEditorBinding((LinearLayout) rootView, addRoutineButton, emptyText,
          routinesListView);
    }
    // If emptyText were absent, this name would end in id/emptyText and appear in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
