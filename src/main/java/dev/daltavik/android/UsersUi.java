/*
 * Builds the Users pages of Settings into a LinearLayout the caller supplies. From the uid it is
 * given, build picks either the grid of all players or one player's page. face draws every avatar
 * from a photo cached in PHOTOS, or else from an emoji index into EMOJI and COLOR, and ring gives
 * each face its state foreground. The static nameField and nameUid hold the one open name field
 * between rebuilds, so commitName must run before that page is replaced; build and every action on
 * the player page call it first. setPhoto, removePhoto and photo keep the PNG files under
 * filesDir/users and the cache in step.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The Users page of Settings. A player picks their face: one of 12 emoji,
 *  or a photo from the document picker. A player can also be removed from
 *  their own page, reached through the grid's pen. Every face is a
 *  circular control; a selected player shows a ring. */
final class UsersUi {
  private UsersUi() {}

  /**
   * Index i means the same avatar here and in COLOR, so both arrays must stay 12 long and in the
   * same order; the add tile's floorMod by 12 relies on that length.
   */
  private static final String[] EMOJI = {"🍌", "🦊", "🐸", "🐙", "🐼", "🦄", "🚀", "🎮", "🔥", "🌈", "🍄", "🐱"};
  /**
   * Request code passed to startActivityForResult for the image picker, both here and in
   * ActivityClick.
   */
  static final int PICK_PHOTO = 9;
  /** Background colours of the emoji faces, by avatar index. */
  private static final int[] COLOR = {-536236, -881608, -10766243, -7443496, -8616040,
      -1282128, -12877066, -15419226, -1096636, -13058568, -2024120, -5796870};

  /** Decoded player photos by uid, filled lazily from filesDir/users/<uid>.png;
   *  a missing photo is cached as null. */
  private static final Map<String, Bitmap> PHOTOS = new HashMap<>();
  /**
   * The name field of the player page now shown; it is null on the list page and right after a
   * player is removed, which makes commitName a no-op.
   */
  private static EditText nameField;
  /** The uid the open name field belongs to. */
  private static String nameUid;

  /** null is the list, a uid is that player's page.
   *  A stale or vanished uid degrades to the list. */
  public static void build(MainActivity a, LinearLayout list, String uid) {
    // Saves a name typed on the page being replaced; run after the two fields are nulled,
    // commitName would return early and the edit would be lost.
    commitName(a);
    nameField = null;
    nameUid = null;
    List<Users.User> users = Users.list(a);
    Users.User found = null;
    // A null or unknown uid matches nothing, since String.equals(null) is false, so found stays
    // null and the grid is built instead.
    for (Users.User u : users) if (u.uid.equals(uid)) found = u;
    if (found != null) player(a, list, found);
    else players(a, list, users);
  }

  /** Saves a name still in the field; an empty name is refused with a toast. */
  public static void commitName(Activity a) {
    // player sets both fields together and build clears both, so on the list page this returns at
    // once.
    if (nameField == null || nameUid == null) return;
    String name = Users.clean(nameField.getText().toString());
    // On an empty name the field keeps its text and the stored name is unchanged; the next commit
    // tries again.
    if (name.isEmpty()) {
      Toast.makeText(a, Tx.s(R.string.settings_a_user_needs_a_name), Toast.LENGTH_SHORT).show();
      return;
    }
    // Renames only the player the field belongs to, and only when the cleaned text differs, so an
    // untouched field writes nothing; a uid removed meanwhile matches no entry.
    for (Users.User u : Users.list(a))
      if (u.uid.equals(nameUid) && !u.name.equals(name)) Users.rename(a, u.uid, name);
  }

  /** A round avatar: the player's photo from disk, or their emoji on
   *  the shared palette, inside a focusable, clickable frame whose
   *  foreground ring shows the selected and focused states. */
  private static FrameLayout face(Activity a, String uid, int i, int dp, boolean ring) {
    FrameLayout f = new FrameLayout(a);
    // The glyph is inset by ringW on every side: for dp 60 it is Ui.dp(a, 60) - 2 * Ui.dp(a, 5)
    // square, leaving a margin where the ring's Ui.dp(a, 4) border is drawn.
    int ringW = Ui.dp(a, 5);
    FrameLayout.LayoutParams glyph = new FrameLayout.LayoutParams(
        Ui.dp(a, dp) - ringW * 2, Ui.dp(a, dp) - ringW * 2, Gravity.CENTER);
    // A null uid, as the icon grid passes, always draws the emoji for i, even when the player has
    // a photo.
    Bitmap photo = uid == null ? null : photo(a, uid);
    if (photo != null) {
      ImageView img = new ImageView(a);
      img.setImageBitmap(photo);
      img.setScaleType(ImageView.ScaleType.CENTER_CROP);
      roundClip(img);
      f.addView(img, glyph);
    } else {
      TextView emoji = new TextView(a);
      emoji.setText(EMOJI[i]);
      // Text size follows the tile at 45% of dp: 27 for the 60 grid icons, 43.2 for the 96 grid
      // faces, 54 for the 120 page face.
      emoji.setTextSize(dp * 0.45f);
      emoji.setGravity(Gravity.CENTER);
      emoji.setIncludeFontPadding(false);
      emoji.setBackground(Ui.round(COLOR[i], Ui.dp(a, 999), 0, 0));
      f.addView(emoji, glyph);
    }
    f.setForeground(ring(a));
    // The selected state picks the ring in the drawable from ring; focus shows the same ring
    // without the face being selected.
    f.setSelected(ring);
    f.setFocusable(true);
    f.setClickable(true);
    // the ring already shows focus, so no system highlight on top of it
    f.setDefaultFocusHighlightEnabled(false);
    return f;
  }

  public static Bitmap photo(Activity a, String uid) {
    synchronized (PHOTOS) {
      // containsKey rather than a null check tells a cached missing photo from one not looked up
      // yet, so a player without a photo costs one disk check.
      if (!PHOTOS.containsKey(uid)) {
        File f = photoFile(a, uid);
        // An unreadable file decodes to null and is cached like a missing one until removePhoto or
        // setPhoto replaces the entry.
        PHOTOS.put(uid, f.isFile() ? BitmapFactory.decodeFile(f.getPath()) : null);
      }
      return PHOTOS.get(uid);
    }
  }

  /**
   * Every reader and writer of a player's photo builds its path here, so the location is
   * filesDir/users/<uid>.png for all of them.
   */
  private static File photoFile(Activity a, String uid) {
    return new File(new File(a.getFilesDir(), "users"), uid + ".png");
  }

  /** One player's page: face, name, icon, picture, id and, for every player
   *  but the default one, Remove. */
  private static void player(MainActivity a, LinearLayout list, Users.User u) {
    list.addView(Ui.header(a, Ui.back(a, v -> a.usersBack()), u.name, null));

    // The face and the name together in one card.
    LinearLayout who = Ui.add(list, Ui.card(a), 10);
    who.setGravity(Gravity.CENTER_HORIZONTAL);
    // The big face is for display only: ring is false, and it takes neither focus nor clicks, so
    // no ring ever shows on it.
    FrameLayout big = face(a, u.uid, Users.avatar(a, u.uid), 120, false);
    big.setFocusable(false);
    big.setClickable(false);
    who.addView(big, new LinearLayout.LayoutParams(Ui.dp(a, 120), Ui.dp(a, 120)));
    EditText name = new EditText(a);
    name.setSingleLine(true);
    name.setGravity(Gravity.CENTER);
    name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
    name.setImeOptions(EditorInfo.IME_ACTION_DONE);
    name.setText(u.name);
    name.setSelection(name.getText().length()); // cursor at the end
    name.setHint(Tx.s(R.string.settings_name));
    // Done saves the name and drops focus; returning false lets the field's own handling of the
    // action run as well.
    name.setOnEditorActionListener((v, code, ev) -> { commitName(a); v.clearFocus(); return false; });
    // Registers this field for commitName until build clears it on the next rebuild.
    nameField = name;
    nameUid = u.uid;
    LinearLayout.LayoutParams nm = new LinearLayout.LayoutParams(-1, -2);
    nm.topMargin = Ui.dp(a, 12);
    who.addView(name, nm);

    Ui.add(list, Ui.section(a, Tx.s(R.string.settings_choose_an_icon)), 16);
    LinearLayout iconWrap = (LinearLayout) Ui.add(list, Ui.card(a), 6);
    GridLayout grid = new GridLayout(a);
    // Twelve columns fit all icons in one row on screens at least 600dp wide; otherwise they form
    // three rows of four.
    grid.setColumnCount(a.getResources().getConfiguration().screenWidthDp >= 600 ? 12 : 4);
    // A photo outranks the emoji, so no icon shows as chosen while a photo exists.
    boolean hasPhoto = photo(a, u.uid) != null;
    int avatarIdx = Users.avatar(a, u.uid);
    for (int i = 0; i < EMOJI.length; i++) {
      boolean chosen = !hasPhoto && i == avatarIdx;
      View item = face(a, null, i, 60, chosen);
      item.setContentDescription(EMOJI[i]);
      final int index = i;
      // The typed name is saved before the page is rebuilt, and the photo is deleted because it
      // would otherwise keep hiding the newly chosen emoji.
      item.setOnClickListener(v -> {
        commitName(a);
        removePhoto(a, u.uid);
        Users.setAvatar(a, u.uid, index);
        a.userChanged();
        a.rebuildUsers();
      });
      GridLayout.LayoutParams wrapLp = new GridLayout.LayoutParams();
      wrapLp.setMargins(Ui.dp(a, 4), Ui.dp(a, 4), Ui.dp(a, 4), Ui.dp(a, 4));
      grid.addView(item, wrapLp);
    }
    iconWrap.addView(grid);

    LinearLayout actions = (LinearLayout) Ui.add(list, Ui.listCard(a), 12);
    actions.addView(new Ui.Setting(a, "🖼️", Tx.s(R.string.settings_choose_a_picture), v -> {
      commitName(a);
      // The picker result is tagged with PICK_PHOTO; the name is committed first because the
      // picker opens over this activity.
      a.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), PICK_PHOTO);
    }).value(Tx.s(R.string.settings_from_your_photos)).chevron(a).view);
    // Offered only while a photo exists; deleting it falls back to the stored avatar index.
    if (hasPhoto)
      actions.addView(new Ui.Setting(a, "🔄", Tx.s(R.string.settings_use_an_icon_instead),
          v -> { removePhoto(a, u.uid); a.userChanged(); a.rebuildUsers(); }).chevron(a).view);

    // Shows the first 8 characters of the uid and an ellipsis, so a uid must be at least 8 long or
    // substring throws.
    Ui.add(list, Ui.listCard(a), 12)
        .addView(new Ui.Setting(a, "🆔", Tx.s(R.string.settings_player_id), null)
            .value(u.uid.substring(0, 8) + "…").view);
    TextView idHint = Ui.small(a, Tx.s(R.string.settings_player_id_hint));
    idHint.setPadding(Ui.dp(a, 4), 0, Ui.dp(a, 4), 0);
    Ui.add(list, idHint, 6);

    // The default player can't be removed.
    if (!u.uid.equals("78626c000000000153574e4154495645"))
      Ui.add(list, Ui.button(a, Tx.s(R.string.common_remove), Ui.Kind.SOFT,
          v -> Ui.confirmDanger(a, Tx.s(R.string.settings_remove_user_question, u.name),
              Tx.s(R.string.settings_remove_user_message, u.uid.substring(0, 8)), Tx.s(R.string.common_remove),
              () -> {
                // Cleared before removal so that commitName, run again by the next build, has
                // nothing to save for the removed uid.
                nameField = null;
                Users.remove(a, u.uid);
                removePhoto(a, u.uid);
                a.userChanged();
                a.usersBack();
              })), 18, Ui.wrap());
  }

  /** The player grid: one tile per player, then an add tile while there
   *  are fewer than 8 players. The default player's face is selected. */
  private static void players(MainActivity a, LinearLayout list, List<Users.User> users) {
    list.addView(Ui.header(a, Ui.back(a, v -> a.page(false)), Tx.s(R.string.common_users), null));

    LinearLayout wrap = (LinearLayout) Ui.add(list, Ui.card(a), 10);
    String defaultUid = Users.defaultUid(a);
    GridLayout grid = new GridLayout(a);
    // Three columns on narrow screens, five at 600dp or wider; the add tile takes the next free
    // cell after the players.
    int cols = a.getResources().getConfiguration().screenWidthDp >= 600 ? 5 : 3;
    grid.setColumnCount(cols);
    for (Users.User u : users) {
      // Only the default player gets the ring and the accent, bold name.
      boolean selected = u.uid.equals(defaultUid);
      LinearLayout item = new LinearLayout(a);
      item.setOrientation(LinearLayout.VERTICAL);
      item.setGravity(Gravity.CENTER_HORIZONTAL);
      FrameLayout fl = new FrameLayout(a);
      View faceTile = face(a, u.uid, Users.avatar(a, u.uid), 96, selected);
      faceTile.setContentDescription(u.name);
      // Tapping a face makes that player the default, then rebuilds the grid so the ring moves to
      // it.
      faceTile.setOnClickListener(v -> { Users.setDefault(a, u.uid); a.userChanged(); a.rebuildUsers(); });
      fl.addView(faceTile, new FrameLayout.LayoutParams(Ui.dp(a, 96), Ui.dp(a, 96)));
      ImageView pen = new ImageView(a);
      pen.setImageDrawable(Ui.icon(a, R.drawable.ic_edit, R.color.bn_on_banana));
      pen.setPadding(Ui.dp(a, 7), Ui.dp(a, 7), Ui.dp(a, 7), Ui.dp(a, 7));
      pen.setBackground(Ui.round(Ui.col(a, R.color.bn_banana), Ui.dp(a, 999),
          Ui.col(a, R.color.bn_card), Ui.dp(a, 2)));
      // The pen is a focus stop of its own, so it needs a name.
      pen.setContentDescription(Tx.s(R.string.settings_edit_player));
      pen.setTooltipText(Tx.s(R.string.settings_edit_player));
      pen.setFocusable(true);
      pen.setClickable(true);
      pen.setOnClickListener(v -> a.usersEdit(u.uid));
      fl.addView(pen, new FrameLayout.LayoutParams(Ui.dp(a, 34), Ui.dp(a, 34),
          Gravity.END | Gravity.BOTTOM));
      item.addView(fl, new LinearLayout.LayoutParams(Ui.dp(a, 96), Ui.dp(a, 96)));
      TextView nm = Ui.text(a, u.name, 14, selected ? R.color.bn_accent : R.color.bn_text, selected ? 700 : 600);
      nm.setGravity(Gravity.CENTER);
      nm.setSingleLine(true);
      nm.setEllipsize(TextUtils.TruncateAt.END);
      nm.setPadding(0, Ui.dp(a, 6), 0, 0);
      item.addView(nm, new LinearLayout.LayoutParams(Ui.dp(a, 96), -2));
      GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
      lp.setMargins(Ui.dp(a, 6), Ui.dp(a, 6), Ui.dp(a, 6), Ui.dp(a, 10));
      grid.addView(item, lp);
    }
    // The add tile comes last.
    if (users.size() < 8) {
      // With 7 players the add tile still shows; at 8 it is left out, so this grid adds no further
      // player.
      LinearLayout item = new LinearLayout(a);
      item.setOrientation(LinearLayout.VERTICAL);
      item.setGravity(Gravity.CENTER_HORIZONTAL);
      FrameLayout fl = new FrameLayout(a);
      TextView plus = new TextView(a);
      plus.setText("+");
      plus.setTextSize(40);
      plus.setGravity(Gravity.CENTER);
      plus.setIncludeFontPadding(false);
      plus.setTextColor(Ui.col(a, R.color.bn_text_2));
      plus.setBackground(Ui.round(0, Ui.dp(a, 999),
          Ui.col(a, R.color.bn_text_2), Ui.dp(a, 2)));
      // Same 5-unit inset as in face, so the plus circle lines up with the player faces and with
      // the ring around it.
      int off = Ui.dp(a, 5);
      fl.addView(plus, new FrameLayout.LayoutParams(
          Ui.dp(a, 96) - off * 2, Ui.dp(a, 96) - off * 2, Gravity.CENTER));
      fl.setForeground(ring(a));
      fl.setFocusable(true);
      fl.setClickable(true);
      fl.setDefaultFocusHighlightEnabled(false);
      fl.setContentDescription(Tx.s(R.string.settings_add_user));
      fl.setOnClickListener(v -> {
        // A null from Users.add leaves the page as it is. users is the list from before the add,
        // so its size is the newcomer's position: with 3 players the new one gets index 3, and
        // floorMod keeps the index within the 12 icons.
        Users.User added = Users.add(a, Tx.s(R.string.settings_new_player));
        if (added == null) return;
        // a new player starts on the next icon in turn
        Users.setAvatar(a, added.uid, Math.floorMod(users.size(), 12));
        a.userChanged();
        a.usersEdit(added.uid);
      });
      item.addView(fl, new LinearLayout.LayoutParams(Ui.dp(a, 96), Ui.dp(a, 96)));
      TextView addName = Ui.text(a, Tx.s(R.string.settings_add_user), 14, R.color.bn_text_2, 600);
      addName.setGravity(Gravity.CENTER);
      addName.setSingleLine(true);
      addName.setEllipsize(TextUtils.TruncateAt.END);
      addName.setPadding(0, Ui.dp(a, 6), 0, 0);
      item.addView(addName, new LinearLayout.LayoutParams(Ui.dp(a, 96), -2));
      GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
      lp.setMargins(Ui.dp(a, 6), Ui.dp(a, 6), Ui.dp(a, 6), Ui.dp(a, 10));
      grid.addView(item, lp);
    }
    wrap.addView(grid);
    TextView hint = Ui.small(a, Tx.s(R.string.settings_users_hint));
    hint.setPadding(Ui.dp(a, 4), 0, Ui.dp(a, 4), 0);
    Ui.add(list, hint, 10);
  }

  /** Removes the photo file and drops it from the cache. */
  public static void removePhoto(Activity a, String uid) {
    // The result of delete is ignored, so a missing file does no harm; dropping the cache entry
    // makes the next photo call check the disk again.
    photoFile(a, uid).delete();
    synchronized (PHOTOS) { PHOTOS.remove(uid); }
  }

  /** The foreground of a face: a transparent circle with a wide border when
   *  selected or focused, and a dim fill when pressed. */
  private static Drawable ring(Activity a) {
    StateListDrawable states = new StateListDrawable();
    GradientDrawable ring = Ui.round(0, Ui.dp(a, 999), Ui.col(a, R.color.bn_banana_deep), Ui.dp(a, 4));
    // StateListDrawable uses the first entry that matches, so a selected face keeps its ring while
    // focused or pressed, and the dim fill shows only on faces that are neither selected nor
    // focused.
    states.addState(new int[]{android.R.attr.state_selected}, ring);
    states.addState(new int[]{android.R.attr.state_focused}, ring);
    states.addState(new int[]{android.R.attr.state_pressed},
        Ui.round(0x22000000, Ui.dp(a, 999), 0, 0));
    return states;
  }

  private static void roundClip(View v) {
    v.setOutlineProvider(new ViewOutlineProvider() {
      @Override public void getOutline(View vv, Outline o) {
        // The oval comes from the view's size each time the outline is asked for, so it still fits
        // after layout or a resize.
        o.setOval(0, 0, vv.getWidth(), vv.getHeight());
      }
    });
    v.setClipToOutline(true);
  }

  /** Stores the picked image for a player, square-cropped and scaled to
   *  256px. The image is decoded subsampled, keeping its shorter side at
   *  least 512px. Returns false if the image can't be read. */
  public static boolean setPhoto(Activity a, String uid, Uri uri) {
    // Reads the stream twice: first only the size, then a decode at the chosen sample size, so a
    // large image is already reduced when it is decoded.
    try {
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      try (InputStream in = a.getContentResolver().openInputStream(uri)) {
        BitmapFactory.decodeStream(in, null, bounds);
      }
      // A width of zero or less means the bounds pass could not read the stream as an image.
      if (bounds.outWidth <= 0) return false;
      // Doubles the sample while the shorter side, halved once more, stays at least 512: for
      // 4000x3000, 3000/2 and 3000/4 pass and 3000/8 = 375 does not, so sample 4 gives a 1000x750
      // decode.
      int sample = 1;
      while (Math.min(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 512) sample *= 2;
      BitmapFactory.Options scaled = new BitmapFactory.Options();
      scaled.inSampleSize = sample;
      Bitmap source;
      try (InputStream in = a.getContentResolver().openInputStream(uri)) {
        source = BitmapFactory.decodeStream(in, null, scaled);
      }
      if (source == null) return false;
      // Centre square: for 1000x750, side 750 starting at x 125, y 0; scaling it to 256x256 then
      // keeps the aspect ratio.
      int side = Math.min(source.getWidth(), source.getHeight());
      Bitmap sq = Bitmap.createBitmap(source, (source.getWidth() - side) / 2,
          (source.getHeight() - side) / 2, side, side);
      Bitmap small = Bitmap.createScaledBitmap(sq, 256, 256, true);
      // Creates filesDir/users on first use; PNG ignores the quality value of 100.
      File dir = photoFile(a, uid).getParentFile();
      dir.mkdirs();
      try (FileOutputStream out = new FileOutputStream(photoFile(a, uid))) {
        small.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      // The cache holds the same 256px bitmap that was written, so faces update without reading
      // the file back.
      synchronized (PHOTOS) { PHOTOS.put(uid, small); }
      return true;
    } catch (IOException | RuntimeException e) {
      // Stream, decode and write errors all end here as false.
      return false;
    }
  }

  /** The face button shows the default player's photo or emoji. */
  public static void styleButton(Activity a, TextView t) {
    // The button follows the default player, with the same photo-over-emoji rule as face.
    String uid = Users.defaultUid(a);
    Bitmap photo = photo(a, uid);
    int idx = Users.avatar(a, uid);
    if (photo != null) {
      // Clears the text so no emoji is drawn over the photo background.
      t.setText("");
      t.setBackground(new BitmapDrawable(a.getResources(), photo));
    } else {
      t.setText(EMOJI[idx]);
      t.setBackground(Ui.round(COLOR[idx], Ui.dp(a, 999), 0, 0));
    }
    // without the oval clip the background stays rectangular
    roundClip(t);
  }

  /** The summary line of the row in the Settings list. */
  public static String summary(Activity a) {
    List<Users.User> users = Users.list(a);
    String defaultUid = Users.defaultUid(a);
    // Falls back to the first player's name when no listed uid equals the default.
    String def = users.get(0).name;
    for (Users.User u : users) if (u.uid.equals(defaultUid)) def = u.name;
    // With one player the summary is just that name; otherwise the count and the default player's
    // name go into the formatted string.
    return users.size() == 1 ? def : Tx.s(R.string.settings_n_users_games_start_with, users.size(), def);
  }

  /** The confirmed removal of a player (UserClick id 1 through GpuGl$$ExternalSyntheticLambda0 id 17). */
  static void removePlayer(MainActivity a, Users.User u) {
    // Cleared before removal so that commitName, run again by the next build, has nothing to
    // save for the removed uid.
    nameField = null;
    Users.remove(a, u.uid);
    removePhoto(a, u.uid);
    a.userChanged();
    a.usersBack();
  }
}
