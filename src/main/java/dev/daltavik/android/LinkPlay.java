/*
 * Stores per-title link play settings in shared preferences, lets the user edit them, and turns
 * them into environment entries and a status label. dialog offers three choices: off, join a host,
 * or host a world. Join and host each open a form sheet whose Save button validates the input and
 * writes all keys in one synchronous commit; only a successful commit dismisses the sheet and runs
 * the changed callback. env and label read the same keys, and mode collapses any unknown stored
 * value to "off". Every key is scoped to one title through prefKey.
 */
package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;

final class LinkPlay {
    private LinkPlay() {}

    /**
     * The preselected item comes from mode: a stored "visit" checks item 1, "host" checks item 2,
     * and anything else checks item 0. Choosing off saves at once. The other two choices save
     * nothing here and rely on their own sheets, so changed runs only after those sheets save.
     */
    public static void dialog(MainActivity host, Game game, Runnable changed) {
        String titleId = game.titleId;
        String current = mode(host, titleId);
        new PadFocus.Builder(host)
                .setTitle(Tx.s(R.string.game_link_play))
                .setSingleChoiceItems(new String[]{Tx.s(R.string.game_off),
                                Tx.s(R.string.game_join_pc_host),
                                Tx.s(R.string.game_host_a_world)},
                        "visit".equals(current) ? 1 : "host".equals(current) ? 2 : 0,
                        (choices, which) -> {
                            choices.dismiss();
                            switch (which) {
                                case 0:
                                    // commit() writes synchronously and returns false on failure,
                                    // so the toast replaces the callback when nothing was stored.
                                    if (!prefs(host).edit().putString(prefKey("mode", titleId), "off").commit()) {
                                        Toast.makeText(host, Tx.s(R.string.game_could_not_save_link_play), Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    changed.run();
                                    break;
                                case 1:
                                    visit(host, game, changed);
                                    break;
                                default:
                                    host(host, game, changed);
                                    break;
                            }
                        })
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
    }

    /**
     * Titles whose profile lacks link play get no entries. Host mode passes only the host keys
     * (hinternet, hroom). Every other mode goes to LinkPlayConfig.env, with a false first argument
     * when the mode is off.
     */
    public static List<String> env(Context context, String titleId) {
        if (!has(titleId)) return Collections.emptyList();
        if ("host".equals(mode(context, titleId))) {
            return LinkPlayConfig.hostEnv(hostInternet(context, titleId), hostRoom(context, titleId));
        }
        return LinkPlayConfig.env("visit".equals(mode(context, titleId)),
                get(context, "addr", titleId), internet(context, titleId), room(context, titleId));
    }

    /**
     * A missing key reads as the empty string, which the callers treat as not set.
     */
    private static String get(Context context, String key, String titleId) {
        return prefs(context).getString(prefKey(key, titleId), "");
    }

    /**
     * A null profile (an unknown title) counts as having no link play.
     */
    public static boolean has(String titleId) {
        Profile profile = Profile.of(titleId);
        return profile != null && profile.linkPlay;
    }

    private static void host(MainActivity host, Game game, Runnable changed) {
        String titleId = game.titleId;
        LinearLayout column = new LinearLayout(host);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(Ui.small(host,
                Tx.s(R.string.game_host_world_intro)));
        // The address list is read once, when the sheet is built.
        String addresses = localAddresses();
        TextView addressText = Ui.body(host,
                addresses.isEmpty()
                        ? Tx.s(R.string.game_host_world_no_address)
                        : Tx.s(R.string.game_host_world_address, addresses));
        addressText.setTextIsSelectable(true);
        Ui.add(column, addressText, 8);

        CheckBox internet = new CheckBox(host);
        internet.setText(Tx.s(R.string.game_internet_tailscale));
        internet.setChecked(hostInternet(host, titleId));
        Ui.add(column, internet, 8);

        // A saved room is reused only when LinkPlayConfig.room accepts it; otherwise a new code is
        // drawn from SecureRandom. The one-element array lets the regenerate lambda replace the
        // code while the variable stays effectively final.
        String saved = hostRoom(host, titleId);
        String[] group = {LinkPlayConfig.room(saved) != null ? LinkPlayConfig.room(saved)
                : LinkPlayConfig.newRoom(new SecureRandom())};
        // The code is shown in the form produced by LinkPlayConfig.group, while group[0] keeps the
        // value that gets saved.
        TextView roomText = Ui.body(host, Tx.s(R.string.game_host_world_code,
                LinkPlayConfig.group(group[0])));
        roomText.setTypeface(Typeface.MONOSPACE);
        roomText.setTextIsSelectable(true);
        Ui.add(column, roomText, 8);
        Button regenerate = Ui.button(host, Tx.s(R.string.game_host_world_new_code), Ui.Kind.SOFT,
                v -> {
                    group[0] = LinkPlayConfig.newRoom(new SecureRandom());
                    roomText.setText(Tx.s(R.string.game_host_world_code,
                            LinkPlayConfig.group(group[0])));
                });
        Ui.add(column, regenerate, 8);

        // The room code and the regenerate button are only usable with internet checked. Running
        // refresh once at setup makes the initial state match the saved checkbox.
        Runnable refresh = () -> {
            roomText.setEnabled(internet.isChecked());
            regenerate.setEnabled(internet.isChecked());
        };
        internet.setOnCheckedChangeListener((field, checked) -> refresh.run());
        refresh.run();
        column.addView(Ui.small(host,
                Tx.s(R.string.game_host_world_note)));

        AlertDialog dialog = Ui.sheet(host, Tx.s(R.string.game_host_a_world), column)
                .setPositiveButton(Tx.s(R.string.game_save), null)
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .create();
        // The positive-button listener is replaced after show so that a failed commit leaves the
        // sheet open instead of the default auto-dismiss. The room is saved even with internet
        // unchecked, so it survives turning internet off and on again.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (!prefs(host).edit()
                    .putBoolean(prefKey("hinternet", titleId), internet.isChecked())
                    .putString(prefKey("hroom", titleId), group[0])
                    .putString(prefKey("mode", titleId), "host")
                    .commit()) {
                Toast.makeText(host, Tx.s(R.string.game_could_not_save_link_play), Toast.LENGTH_LONG).show();
                return;
            }
            dialog.dismiss();
            changed.run();
        }));
        dialog.show();
    }

    private static boolean hostInternet(Context context, String titleId) {
        return prefs(context).getBoolean(prefKey("hinternet", titleId), false);
    }

    private static String hostRoom(Context context, String titleId) {
        return get(context, "hroom", titleId);
    }

    /**
     * With no explicit flag saved, internet defaults to true whenever room resolves to a non-empty
     * code. For example, a friend code that is stored without a saved flag turns internet on.
     */
    private static boolean internet(Context context, String titleId) {
        return prefs(context).getBoolean(prefKey("internet", titleId), !room(context, titleId).isEmpty());
    }

    /**
     * For example, prefKey("mode", id) becomes Prefs.gameKey("lp_mode", id), which keeps each
     * setting separate per title.
     */
    private static String prefKey(String generic, String titleId) {
        return Prefs.gameKey("lp_" + generic, titleId);
    }

    /**
     * Host mode reports only the internet choice. Visit mode reports needs-setup when
     * LinkPlayConfig.valid rejects the address, internet and room combination. Any other mode
     * returns the literal "Off".
     */
    public static String label(Context context, String titleId) {
        String mode = mode(context, titleId);
        if ("host".equals(mode)) {
            return Tx.s(hostInternet(context, titleId)
                    ? R.string.game_host_world_internet : R.string.game_host_world_same_wi);
        }
        if (!"visit".equals(mode)) return "Off";
        if (!LinkPlayConfig.valid(get(context, "addr", titleId), internet(context, titleId),
                room(context, titleId)))
            return Tx.s(R.string.game_join_pc_host_needs_setup);
        return internet(context, titleId)
                ? Tx.s(R.string.game_join_pc_host_internet_tailscale)
                : Tx.s(R.string.game_join_pc_host_same_wi);
    }

    public static String localAddresses() {
        StringBuilder out = new StringBuilder();
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!network.isUp() || network.isLoopback()) continue;
                for (InetAddress address : Collections.list(network.getInetAddresses())) {
                    if (!(address instanceof Inet4Address) || address.isLoopbackAddress()) continue;
                    if (out.length() > 0) out.append('\n');
                    out.append(address.getHostAddress()).append(':').append(47600);
                }
            }
        } catch (SocketException ignored) {}
        return out.toString();
    }

    /**
     * Normalizes the stored value so callers only ever see "visit", "host" or "off", even for
     * empty or unexpected strings.
     */
    public static String mode(Context context, String titleId) {
        String mode = get(context, "mode", titleId);
        return "visit".equals(mode) || "host".equals(mode) ? mode : "off";
    }

    private static SharedPreferences prefs(Context context) { return Prefs.of(context); }

    /**
     * A saved room key wins even when its value is empty, because the check is for presence, not
     * content.
     */
    private static String room(Context context, String titleId) {
        if (prefs(context).contains(prefKey("room", titleId))) return get(context, "room", titleId);
        // Without a saved room, use the code stored under the saved friend entry.
        return get(context, "code_" + get(context, "friend", titleId), titleId);
    }

    /**
     * Builds the join form from the saved address, internet flag and room, so reopening it shows
     * the last saved entries.
     */
    private static void visit(MainActivity host, Game game, Runnable changed) {
        String titleId = game.titleId;
        LinearLayout column = new LinearLayout(host);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(Ui.small(host, Tx.s(R.string.game_join_a_world_hosted_in)));

        EditText address = new EditText(host);
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        address.setSingleLine(true);
        address.setHint(Tx.s(R.string.game_host_ipv4_address_optional_port));
        address.setText(get(host, "addr", titleId));
        Ui.add(column, address, 8);

        CheckBox internet = new CheckBox(host);
        internet.setText(Tx.s(R.string.game_internet_tailscale));
        internet.setChecked(internet(host, titleId));
        Ui.add(column, internet, 8);
        column.addView(Ui.small(host, Tx.s(R.string.game_use_the_same_internet_setting)));

        EditText room = new EditText(host);
        room.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        room.setSingleLine(true);
        room.setTypeface(Typeface.MONOSPACE);
        room.setHint(Tx.s(R.string.game_host_room_code_xxxx_xxxx));
        room.setText(room(host, titleId));
        // The room field starts in the enabled state that the resolved internet flag gives it.
        room.setEnabled(internet.isChecked());
        // Both errors depend on the internet flag, so they are cleared whenever it changes to
        // avoid showing stale messages.
        internet.setOnCheckedChangeListener((field, checked) -> {
            room.setEnabled(checked);
            room.setError(null);
            address.setError(null);
        });
        Ui.add(column, room, 8);
        column.addView(Ui.small(host, Tx.s(R.string.game_saved_for_next_time_including)));

        AlertDialog dialog = Ui.sheet(host, Tx.s(R.string.game_join_pc_host), column)
                .setPositiveButton(Tx.s(R.string.game_save), null)
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .create();
        // The address is validated first, against the internet flag. A room code is required only
        // when internet is checked.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String enteredAddress = address.getText().toString();
            String enteredRoom = room.getText().toString();
            String addressError = LinkPlayConfig.addressError(enteredAddress, internet.isChecked());
            if (addressError != null) {
                address.setError(addressError);
                address.requestFocus();
                return;
            }
            String parsedRoom = LinkPlayConfig.room(enteredRoom);
            if (internet.isChecked() && parsedRoom == null) {
                room.setError("Enter the host's 16-letter/digit room code.");
                room.requestFocus();
                return;
            }
            // The address is stored in the form returned by LinkPlayConfig.address. A room that
            // fails to parse without internet is kept trimmed as typed rather than dropped.
            if (!prefs(host).edit()
                    .putString(prefKey("addr", titleId), LinkPlayConfig.address(enteredAddress))
                    .putString(prefKey("room", titleId), parsedRoom == null ? enteredRoom.trim() : parsedRoom)
                    .putBoolean(prefKey("internet", titleId), internet.isChecked())
                    .putString(prefKey("mode", titleId), "visit")
                    .commit()) {
                Toast.makeText(host, Tx.s(R.string.game_could_not_save_link_play), Toast.LENGTH_LONG).show();
                return;
            }
            dialog.dismiss();
            changed.run();
        }));
        dialog.show();
    }
}
