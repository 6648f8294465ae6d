/*
 * Holds typed, non-null references to the views of the activation screen layout, whose root is a
 * ScrollView. Callers either use inflate, which builds R.layout.activity_activation and hands the
 * new root to bind, or call bind on a view tree they already have. bind looks up eleven child
 * views by id in a fixed order and constructs the binding only when all of them are found, so each
 * public field is assigned once and is never null. Otherwise the first missing view ends the
 * lookup with an exception naming its id.
 */
package com.callevik.aiassistant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.callevik.aiassistant.CharlieView;
import com.callevik.aiassistant.R;

public final class ActivityActivationBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button activateButton;

  @NonNull
  public final TextView aliSmmLink;

  @NonNull
  public final Button buyKeyButton;

  @NonNull
  public final CharlieView charlieView;

  @NonNull
  public final TextView devCredit;

  @NonNull
  public final EditText keyEditText;

  @NonNull
  public final ImageView logoImage;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final EditText serverUrlEditText;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView visitNowLink;

  /**
   * Private, so instances come only from bind, which passes views it has already checked for null.
   */
  private ActivityActivationBinding(@NonNull ScrollView rootView, @NonNull Button activateButton,
      @NonNull TextView aliSmmLink, @NonNull Button buyKeyButton, @NonNull CharlieView charlieView,
      @NonNull TextView devCredit, @NonNull EditText keyEditText, @NonNull ImageView logoImage,
      @NonNull ProgressBar progressBar, @NonNull EditText serverUrlEditText,
      @NonNull TextView statusText, @NonNull TextView visitNowLink) {
    this.rootView = rootView;
    this.activateButton = activateButton;
    this.aliSmmLink = aliSmmLink;
    this.buyKeyButton = buyKeyButton;
    this.charlieView = charlieView;
    this.devCredit = devCredit;
    this.keyEditText = keyEditText;
    this.logoImage = logoImage;
    this.progressBar = progressBar;
    this.serverUrlEditText = serverUrlEditText;
    this.statusText = statusText;
    this.visitNowLink = visitNowLink;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityActivationBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and no attaching, so the root receives no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityActivationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed even when attaching, because inflate would otherwise return parent rather
    // than the layout root that bind needs; parent still supplies the root's layout params.
    View root = inflater.inflate(R.layout.activity_activation, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityActivationBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one breaks out to the error below.
    int id;
    missingId: {
      // id is set before each lookup, so after a break it still holds the id that failed.
      id = R.id.activateButton;
      Button activateButton = ViewBindings.findChildViewById(rootView, id);
      if (activateButton == null) {
        break missingId;
      }

      id = R.id.aliSmmLink;
      TextView aliSmmLink = ViewBindings.findChildViewById(rootView, id);
      if (aliSmmLink == null) {
        break missingId;
      }

      id = R.id.buyKeyButton;
      Button buyKeyButton = ViewBindings.findChildViewById(rootView, id);
      if (buyKeyButton == null) {
        break missingId;
      }

      id = R.id.charlieView;
      CharlieView charlieView = ViewBindings.findChildViewById(rootView, id);
      if (charlieView == null) {
        break missingId;
      }

      id = R.id.devCredit;
      TextView devCredit = ViewBindings.findChildViewById(rootView, id);
      if (devCredit == null) {
        break missingId;
      }

      id = R.id.keyEditText;
      EditText keyEditText = ViewBindings.findChildViewById(rootView, id);
      if (keyEditText == null) {
        break missingId;
      }

      id = R.id.logoImage;
      ImageView logoImage = ViewBindings.findChildViewById(rootView, id);
      if (logoImage == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.serverUrlEditText;
      EditText serverUrlEditText = ViewBindings.findChildViewById(rootView, id);
      if (serverUrlEditText == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.visitNowLink;
      TextView visitNowLink = ViewBindings.findChildViewById(rootView, id);
      if (visitNowLink == null) {
        break missingId;
      }

      // Reached only after all eleven lookups succeed. The cast throws ClassCastException unless
      // the bound view is a ScrollView. The arguments must follow the constructor's order, since
      // swapping two of the TextViews would still compile.
      return new ActivityActivationBinding((ScrollView) rootView, activateButton, aliSmmLink,
          buyKeyButton, charlieView, devCredit, keyEditText, logoImage, progressBar,
          serverUrlEditText, statusText, visitNowLink);
    }
    // Converts the number to a readable name, e.g. com.callevik.aiassistant:id/keyEditText when
    // the key field is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Views after the missing one are never looked up, so only the first absent id is reported.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
