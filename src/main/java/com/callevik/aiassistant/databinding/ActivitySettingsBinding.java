/*
 * Gives the settings screen typed access to twenty-five views under a ScrollView root: buttons,
 * status texts, text fields, Material switches, spinners and one LinearLayout container. inflate
 * builds R.layout.activity_settings without letting the inflater attach it, optionally adds the
 * result to a parent, and passes it to bind. bind looks up every view by id in alphabetical order
 * and throws an exception naming the first one missing. Only when all twenty-five are found does
 * it call the private constructor, so every public field of a returned binding is non-null and
 * never reassigned.
 */
package com.callevik.aiassistant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.callevik.aiassistant.R;
import com.google.android.material.switchmaterial.SwitchMaterial;

/**
 * Callers read the public final fields directly instead of searching the view tree again.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Exposed only through getRoot, which returns it as a ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button accessibilityButton;

  @NonNull
  public final TextView accessibilityStatusText;

  @NonNull
  public final TextView activationKeyText;

  @NonNull
  public final Button appNotifButton;

  @NonNull
  public final EditText assistantNameEditText;

  /**
   * Typed as SwitchMaterial, so the element with this id must be that widget or a subclass; the
   * same holds for hotwordSwitch and speakSwitch.
   */
  @NonNull
  public final SwitchMaterial briefingSwitch;

  @NonNull
  public final Button briefingTimeButton;

  @NonNull
  public final EditText customInstructionsEditText;

  @NonNull
  public final EditText customModelEditText;

  /**
   * A container rather than an input; bind requires the element with this id to be a LinearLayout.
   */
  @NonNull
  public final LinearLayout customModelLayout;

  @NonNull
  public final Button deactivateButton;

  @NonNull
  public final SwitchMaterial hotwordSwitch;

  /**
   * Bound as a plain Spinner; nothing here sets its adapter or selection.
   */
  @NonNull
  public final Spinner languageSpinner;

  @NonNull
  public final Spinner modelSpinner;

  @NonNull
  public final Button notifAccessButton;

  @NonNull
  public final TextView notifStatusText;

  @NonNull
  public final Spinner personalitySpinner;

  @NonNull
  public final TextView reminderCountText;

  @NonNull
  public final Button saveButton;

  @NonNull
  public final EditText serverUrlEditText;

  @NonNull
  public final SwitchMaterial speakSwitch;

  @NonNull
  public final EditText webhookTokenEditText;

  @NonNull
  public final EditText webhookUrlEditText;

  @NonNull
  public final Button writeSettingsButton;

  @NonNull
  public final TextView writeSettingsStatusText;

  private ActivitySettingsBinding(@NonNull ScrollView rootView, @NonNull Button accessibilityButton,
      @NonNull TextView accessibilityStatusText, @NonNull TextView activationKeyText,
      @NonNull Button appNotifButton, @NonNull EditText assistantNameEditText,
      @NonNull SwitchMaterial briefingSwitch, @NonNull Button briefingTimeButton,
      @NonNull EditText customInstructionsEditText, @NonNull EditText customModelEditText,
      @NonNull LinearLayout customModelLayout, @NonNull Button deactivateButton,
      @NonNull SwitchMaterial hotwordSwitch, @NonNull Spinner languageSpinner,
      @NonNull Spinner modelSpinner, @NonNull Button notifAccessButton,
      @NonNull TextView notifStatusText, @NonNull Spinner personalitySpinner,
      @NonNull TextView reminderCountText, @NonNull Button saveButton,
      @NonNull EditText serverUrlEditText, @NonNull SwitchMaterial speakSwitch,
      @NonNull EditText webhookTokenEditText, @NonNull EditText webhookUrlEditText,
      @NonNull Button writeSettingsButton, @NonNull TextView writeSettingsStatusText) {
    this.rootView = rootView;
    this.accessibilityButton = accessibilityButton;
    this.accessibilityStatusText = accessibilityStatusText;
    this.activationKeyText = activationKeyText;
    this.appNotifButton = appNotifButton;
    this.assistantNameEditText = assistantNameEditText;
    this.briefingSwitch = briefingSwitch;
    this.briefingTimeButton = briefingTimeButton;
    this.customInstructionsEditText = customInstructionsEditText;
    this.customModelEditText = customModelEditText;
    this.customModelLayout = customModelLayout;
    this.deactivateButton = deactivateButton;
    this.hotwordSwitch = hotwordSwitch;
    this.languageSpinner = languageSpinner;
    this.modelSpinner = modelSpinner;
    this.notifAccessButton = notifAccessButton;
    this.notifStatusText = notifStatusText;
    this.personalitySpinner = personalitySpinner;
    this.reminderCountText = reminderCountText;
    this.saveButton = saveButton;
    this.serverUrlEditText = serverUrlEditText;
    this.speakSwitch = speakSwitch;
    this.webhookTokenEditText = webhookTokenEditText;
    this.webhookUrlEditText = webhookUrlEditText;
    this.writeSettingsButton = writeSettingsButton;
    this.writeSettingsStatusText = writeSettingsStatusText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the ScrollView received by bind; the narrower return type than ViewBinding's View
    // spares callers a cast.
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the root gets no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed even when attaching, since inflate would otherwise return parent instead of
    // the layout root that bind must receive; parent still supplies layout params.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one breaks out to the error below.
    int id;
    missingId: {
      // id is reassigned before each lookup, so after a break it holds exactly the id that was not
      // found.
      id = R.id.accessibilityButton;
      Button accessibilityButton = ViewBindings.findChildViewById(rootView, id);
      if (accessibilityButton == null) {
        break missingId;
      }

      id = R.id.accessibilityStatusText;
      TextView accessibilityStatusText = ViewBindings.findChildViewById(rootView, id);
      if (accessibilityStatusText == null) {
        break missingId;
      }

      id = R.id.activationKeyText;
      TextView activationKeyText = ViewBindings.findChildViewById(rootView, id);
      if (activationKeyText == null) {
        break missingId;
      }

      id = R.id.appNotifButton;
      Button appNotifButton = ViewBindings.findChildViewById(rootView, id);
      if (appNotifButton == null) {
        break missingId;
      }

      id = R.id.assistantNameEditText;
      EditText assistantNameEditText = ViewBindings.findChildViewById(rootView, id);
      if (assistantNameEditText == null) {
        break missingId;
      }

      id = R.id.briefingSwitch;
      // The assignment checks the found view's class: a plain framework Switch with this id would
      // throw ClassCastException here rather than break to the error below.
      SwitchMaterial briefingSwitch = ViewBindings.findChildViewById(rootView, id);
      if (briefingSwitch == null) {
        break missingId;
      }

      id = R.id.briefingTimeButton;
      Button briefingTimeButton = ViewBindings.findChildViewById(rootView, id);
      if (briefingTimeButton == null) {
        break missingId;
      }

      id = R.id.customInstructionsEditText;
      EditText customInstructionsEditText = ViewBindings.findChildViewById(rootView, id);
      if (customInstructionsEditText == null) {
        break missingId;
      }

      id = R.id.customModelEditText;
      EditText customModelEditText = ViewBindings.findChildViewById(rootView, id);
      if (customModelEditText == null) {
        break missingId;
      }

      id = R.id.customModelLayout;
      // A LinearLayout is required here even though the screen's root is a ScrollView; each lookup
      // checks its own declared type.
      LinearLayout customModelLayout = ViewBindings.findChildViewById(rootView, id);
      if (customModelLayout == null) {
        break missingId;
      }

      id = R.id.deactivateButton;
      Button deactivateButton = ViewBindings.findChildViewById(rootView, id);
      if (deactivateButton == null) {
        break missingId;
      }

      id = R.id.hotwordSwitch;
      SwitchMaterial hotwordSwitch = ViewBindings.findChildViewById(rootView, id);
      if (hotwordSwitch == null) {
        break missingId;
      }

      id = R.id.languageSpinner;
      Spinner languageSpinner = ViewBindings.findChildViewById(rootView, id);
      if (languageSpinner == null) {
        break missingId;
      }

      id = R.id.modelSpinner;
      Spinner modelSpinner = ViewBindings.findChildViewById(rootView, id);
      if (modelSpinner == null) {
        break missingId;
      }

      id = R.id.notifAccessButton;
      Button notifAccessButton = ViewBindings.findChildViewById(rootView, id);
      if (notifAccessButton == null) {
        break missingId;
      }

      id = R.id.notifStatusText;
      TextView notifStatusText = ViewBindings.findChildViewById(rootView, id);
      if (notifStatusText == null) {
        break missingId;
      }

      id = R.id.personalitySpinner;
      Spinner personalitySpinner = ViewBindings.findChildViewById(rootView, id);
      if (personalitySpinner == null) {
        break missingId;
      }

      id = R.id.reminderCountText;
      TextView reminderCountText = ViewBindings.findChildViewById(rootView, id);
      if (reminderCountText == null) {
        break missingId;
      }

      id = R.id.saveButton;
      Button saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.serverUrlEditText;
      // The same id is bound by the activation layout. This causes no clash because
      // findChildViewById searches only beneath the given rootView.
      EditText serverUrlEditText = ViewBindings.findChildViewById(rootView, id);
      if (serverUrlEditText == null) {
        break missingId;
      }

      id = R.id.speakSwitch;
      SwitchMaterial speakSwitch = ViewBindings.findChildViewById(rootView, id);
      if (speakSwitch == null) {
        break missingId;
      }

      id = R.id.webhookTokenEditText;
      EditText webhookTokenEditText = ViewBindings.findChildViewById(rootView, id);
      if (webhookTokenEditText == null) {
        break missingId;
      }

      id = R.id.webhookUrlEditText;
      EditText webhookUrlEditText = ViewBindings.findChildViewById(rootView, id);
      if (webhookUrlEditText == null) {
        break missingId;
      }

      id = R.id.writeSettingsButton;
      Button writeSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (writeSettingsButton == null) {
        break missingId;
      }

      id = R.id.writeSettingsStatusText;
      TextView writeSettingsStatusText = ViewBindings.findChildViewById(rootView, id);
      if (writeSettingsStatusText == null) {
        break missingId;
      }

      // Reached only after all twenty-five lookups succeed. The cast throws ClassCastException
      // unless the bound view is a ScrollView. Arguments must follow the constructor's parameter
      // order exactly: with six EditTexts and seven Buttons, swapping two of the same type still
      // compiles but wires the wrong view to a field.
      return new ActivitySettingsBinding((ScrollView) rootView, accessibilityButton,
          accessibilityStatusText, activationKeyText, appNotifButton, assistantNameEditText,
          briefingSwitch, briefingTimeButton, customInstructionsEditText, customModelEditText,
          customModelLayout, deactivateButton, hotwordSwitch, languageSpinner, modelSpinner,
          notifAccessButton, notifStatusText, personalitySpinner, reminderCountText, saveButton,
          serverUrlEditText, speakSwitch, webhookTokenEditText, webhookUrlEditText,
          writeSettingsButton, writeSettingsStatusText);
    }
    // Turns the id into a readable name; with webhookUrlEditText absent it would be
    // com.callevik.aiassistant:id/webhookUrlEditText.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing view is reported, because the lookups after it never run; adding that
    // view back can surface the next missing one.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
