/*
 * Gives typed access to five required views of the dialog_settings layout: the server text field,
 * the quality radio group with its two buttons, and the openWeb text. inflate loads the layout and
 * hands the root to bind. bind looks up each view by id and builds the object only if all five are
 * found; otherwise it throws, naming the first missing one.
 */
package gr.peldero.tv2radio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import gr.peldero.tv2radio.R;

public final class DialogSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView openWeb;

  @NonNull
  public final RadioButton qEco;

  @NonNull
  public final RadioButton qHq;

  @NonNull
  public final RadioGroup quality;

  @NonNull
  public final EditText server;

  private DialogSettingsBinding(@NonNull LinearLayout rootView, @NonNull TextView openWeb,
      @NonNull RadioButton qEco, @NonNull RadioButton qHq, @NonNull RadioGroup quality,
      @NonNull EditText server) {
    this.rootView = rootView;
    this.openWeb = openWeb;
    this.qEco = qEco;
    this.qHq = qHq;
    this.quality = quality;
    this.server = server;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against the parent to get fitting layout parameters but attaches separately;
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSettingsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    // A failed lookup breaks out here with id still set to the missing view's id, skipping the
    // constructor.
    missingId: {
      id = R.id.openWeb;
      TextView openWeb = ViewBindings.findChildViewById(rootView, id);
      if (openWeb == null) {
        break missingId;
      }

      id = R.id.qEco;
      RadioButton qEco = ViewBindings.findChildViewById(rootView, id);
      if (qEco == null) {
        break missingId;
      }

      id = R.id.qHq;
      RadioButton qHq = ViewBindings.findChildViewById(rootView, id);
      if (qHq == null) {
        break missingId;
      }

      id = R.id.quality;
      // The group and its two buttons are each found from the root, so bind does not check that
      // qEco and qHq sit inside quality.
      RadioGroup quality = ViewBindings.findChildViewById(rootView, id);
      if (quality == null) {
        break missingId;
      }

      id = R.id.server;
      EditText server = ViewBindings.findChildViewById(rootView, id);
      if (server == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws.
      return new DialogSettingsBinding((LinearLayout) rootView, openWeb, qEco, qHq, quality, server
          );
    }
    // Lookups run in the order openWeb, qEco, qHq, quality, server, so if both qHq and server are
    // missing, the message names qHq.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
