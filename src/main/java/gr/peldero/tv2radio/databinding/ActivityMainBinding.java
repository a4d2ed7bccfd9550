/*
 * Wraps the activity_main layout in an object whose final fields point at seventeen of its child
 * views, so callers reach them without their own id lookups. Either inflate overload loads the
 * layout and passes the root to bind. bind finds every required child by id, stops at the first
 * one that is absent, and only then calls the private constructor, so a binding exists only when
 * all seventeen views were found. The fields hold the layout's own view objects, so changes made
 * through them show in that view tree.
 */
package gr.peldero.tv2radio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import gr.peldero.tv2radio.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root of the inflated layout; bind casts it to LinearLayout, so the layout's top element must
   * be of that type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView art;

  @NonNull
  public final LinearLayout chips;

  @NonNull
  public final TextView empty;

  @NonNull
  public final ImageButton fav;

  @NonNull
  public final TextView hq;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final TextView meta;

  @NonNull
  public final TextView name;

  @NonNull
  public final ImageButton play;

  @NonNull
  public final LinearLayout player;

  @NonNull
  public final ImageButton refresh;

  @NonNull
  public final EditText search;

  @NonNull
  public final ImageButton settings;

  @NonNull
  public final TextView sleep;

  @NonNull
  public final TextView song;

  @NonNull
  public final TextView status;

  @NonNull
  public final ImageButton stop;

  /**
   * Private, so instances come only from bind, after every reference has been checked for null.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull ImageView art,
      @NonNull LinearLayout chips, @NonNull TextView empty, @NonNull ImageButton fav,
      @NonNull TextView hq, @NonNull RecyclerView list, @NonNull TextView meta,
      @NonNull TextView name, @NonNull ImageButton play, @NonNull LinearLayout player,
      @NonNull ImageButton refresh, @NonNull EditText search, @NonNull ImageButton settings,
      @NonNull TextView sleep, @NonNull TextView song, @NonNull TextView status,
      @NonNull ImageButton stop) {
    this.rootView = rootView;
    this.art = art;
    this.chips = chips;
    this.empty = empty;
    this.fav = fav;
    this.hq = hq;
    this.list = list;
    this.meta = meta;
    this.name = name;
    this.play = play;
    this.player = player;
    this.refresh = refresh;
    this.search = search;
    this.settings = settings;
    this.sleep = sleep;
    this.song = song;
    this.status = status;
    this.stop = stop;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the root view given to bind, the top of the tree that every field belongs to.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's XML layout parameters are not fitted to any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so LayoutInflater can build layout parameters that fit it, but
    // attaching is left false and done by hand below; when attachToParent is true, parent must not
    // be null or addView fails.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    // Any failed lookup breaks out of this labeled block, skipping the constructor, with id still
    // holding the resource id that failed.
    missingId: {
      id = R.id.art;
      // findChildViewById searches the views under rootView and returns null when none of them has
      // this id.
      ImageView art = ViewBindings.findChildViewById(rootView, id);
      if (art == null) {
        break missingId;
      }

      id = R.id.chips;
      LinearLayout chips = ViewBindings.findChildViewById(rootView, id);
      if (chips == null) {
        break missingId;
      }

      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.fav;
      ImageButton fav = ViewBindings.findChildViewById(rootView, id);
      if (fav == null) {
        break missingId;
      }

      id = R.id.hq;
      TextView hq = ViewBindings.findChildViewById(rootView, id);
      if (hq == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.meta;
      TextView meta = ViewBindings.findChildViewById(rootView, id);
      if (meta == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.play;
      ImageButton play = ViewBindings.findChildViewById(rootView, id);
      if (play == null) {
        break missingId;
      }

      id = R.id.player;
      LinearLayout player = ViewBindings.findChildViewById(rootView, id);
      if (player == null) {
        break missingId;
      }

      id = R.id.refresh;
      ImageButton refresh = ViewBindings.findChildViewById(rootView, id);
      if (refresh == null) {
        break missingId;
      }

      id = R.id.search;
      EditText search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      id = R.id.settings;
      ImageButton settings = ViewBindings.findChildViewById(rootView, id);
      if (settings == null) {
        break missingId;
      }

      id = R.id.sleep;
      TextView sleep = ViewBindings.findChildViewById(rootView, id);
      if (sleep == null) {
        break missingId;
      }

      id = R.id.song;
      TextView song = ViewBindings.findChildViewById(rootView, id);
      if (song == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.stop;
      ImageButton stop = ViewBindings.findChildViewById(rootView, id);
      if (stop == null) {
        break missingId;
      }

      // Reached only when all seventeen lookups succeeded; the cast throws ClassCastException if
      // the root is not a LinearLayout.
      return new ActivityMainBinding((LinearLayout) rootView, art, chips, empty, fav, hq, list,
          meta, name, play, player, refresh, search, settings, sleep, song, status, stop);
    }
    // Lookups run in field order, so only the first absent view is named: if both chips and sleep
    // are missing, the message reports chips. getResourceName turns the numeric id into its
    // package:type/name form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
