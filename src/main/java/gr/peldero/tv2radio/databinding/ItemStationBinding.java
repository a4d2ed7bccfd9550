/*
 * Holds typed references to the five views of one item_station row: the logo image, an initial
 * text, and the name, sub and quality texts. A row is built through inflate, or for an already
 * inflated view directly through bind. bind checks each id in turn and throws a
 * NullPointerException naming the first absent view, so a returned object never has a null field.
 */
package gr.peldero.tv2radio.databinding;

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

import gr.peldero.tv2radio.R;

public final class ItemStationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView initial;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView quality;

  @NonNull
  public final TextView sub;

  private ItemStationBinding(@NonNull LinearLayout rootView, @NonNull TextView initial,
      @NonNull ImageView logo, @NonNull TextView name, @NonNull TextView quality,
      @NonNull TextView sub) {
    this.rootView = rootView;
    this.initial = initial;
    this.logo = logo;
    this.name = name;
    this.quality = quality;
    this.sub = sub;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemStationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemStationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With a parent, the inflater can build the row's layout parameters for it; attaching stays
    // manual and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_station, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemStationBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    // Breaking out of this block skips the constructor and leaves id set to the view that could
    // not be found.
    missingId: {
      id = R.id.initial;
      TextView initial = ViewBindings.findChildViewById(rootView, id);
      if (initial == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.quality;
      TextView quality = ViewBindings.findChildViewById(rootView, id);
      if (quality == null) {
        break missingId;
      }

      id = R.id.sub;
      TextView sub = ViewBindings.findChildViewById(rootView, id);
      if (sub == null) {
        break missingId;
      }

      // Reached only after all five lookups succeed; the cast requires the row's root to be a
      // LinearLayout.
      return new ItemStationBinding((LinearLayout) rootView, initial, logo, name, quality, sub);
    }
    // Only the first missing id is reported, in the order initial, logo, name, quality, sub: a row
    // lacking both logo and sub fails naming logo.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
