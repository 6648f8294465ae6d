/*
 * Binds the add-routine dialog layout to two final, non-null fields: a list of actions and a name
 * field under a LinearLayout root. inflate builds R.layout.dialog_add_routine and passes its root
 * to bind, which finds each view by id and throws on the first one missing.
 */
package com.callevik.aiassistant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.callevik.aiassistant.R;
import com.google.android.material.textfield.TextInputEditText;

public final class DialogAddRoutineBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListView actionsCheckList;

  /**
   * Typed as the Material TextInputEditText, so the layout element with this id must be that class
   * or a subclass.
   */
  @NonNull
  public final TextInputEditText routineNameEditText;

  private DialogAddRoutineBinding(@NonNull LinearLayout rootView,
      @NonNull ListView actionsCheckList, @NonNull TextInputEditText routineNameEditText) {
    this.rootView = rootView;
    this.actionsCheckList = actionsCheckList;
    this.routineNameEditText = routineNameEditText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAddRoutineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAddRoutineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the return value the layout root, not parent, which bind relies on.
    View root = inflater.inflate(R.layout.dialog_add_routine, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAddRoutineBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one breaks out to the error below.
    int id;
    missingId: {
      id = R.id.actionsCheckList;
      ListView actionsCheckList = ViewBindings.findChildViewById(rootView, id);
      if (actionsCheckList == null) {
        break missingId;
      }

      id = R.id.routineNameEditText;
      TextInputEditText routineNameEditText = ViewBindings.findChildViewById(rootView, id);
      if (routineNameEditText == null) {
        break missingId;
      }

      // Reached only when both views were found; the cast requires a LinearLayout root.
      return new DialogAddRoutineBinding((LinearLayout) rootView, actionsCheckList,
          routineNameEditText);
    }
    // If routineNameEditText were absent, this name would end in id/routineNameEditText.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
