/*
 * Shows the dialogs for remapping controller buttons, either as the default for every game or for
 * one title, and gives the text that describes the current mapping. edit parses the stored spec
 * into one PadMap that all its rows share. Each row opens capture, which waits for one key press
 * or axis push, writes it into the map through map.assign and then refreshes every row. forDefault
 * and forGame differ only in which Prefs entry they read, write and clear, and on save a map that
 * was never edited is stored as an empty string.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

//自定义按钮映射
final class PadMapUi {
    private PadMapUi() {}

    //按下哪颗键,就把哪颗键记进去
    private static void capture(Activity activity, int sw, IntConsumer into) {
        FrameLayout body = new FrameLayout(activity);
        TextView hint = Ui.small(activity,
                Tx.s(R.string.game_press_button_for_switch, PadMap.SWITCH_NAMES[sw]));
        hint.setTextSize(16);
        body.addView(hint);
        // The body must be focusable to receive generic motion events; it takes focus when the
        // dialog shows.
        body.setFocusable(true);
        body.setFocusableInTouchMode(true);
        AlertDialog d = Ui.sheet(activity, Tx.s(R.string.game_switch_button, PadMap.SWITCH_NAMES[sw]), body)
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .create();
        // A one-element array lets the lambdas change the flag. Without it, repeated ACTION_MOVE
        // events or a second press would assign again and dismiss twice.
        boolean[] done = {false};
        IntConsumer got = code -> {
            // Negative codes are never passed on, so a lookup that yields a negative value leaves
            // the dialog open.
            if (!done[0] && code >= 0) {
                done[0] = true;
                into.accept(code);
                d.dismiss();
            }
        };
        d.setOnKeyListener((dlg, keyCode, event) -> {
            int code = PadMap.sourceOfKey(keyCode);
            // Keys without a source return false and get the dialog's normal handling.
            if (code < 0) return false;
            // A press commits only on ACTION_UP, but its ACTION_DOWN is still consumed by
            // returning true.
            if (event.getAction() == KeyEvent.ACTION_UP) got.accept(code);
            return true;
        });
        body.setOnGenericMotionListener((v, event) -> {
            // Events that are not joystick moves return false and are left to other handlers.
            if ((event.getSource() & InputDevice.SOURCE_JOYSTICK)
                    != InputDevice.SOURCE_JOYSTICK || event.getAction() != MotionEvent.ACTION_MOVE) return false;
            //方向走十字轴,肩键走扳机,推过半就算按下
            if (Math.max(event.getAxisValue(MotionEvent.AXIS_LTRIGGER),
                    event.getAxisValue(MotionEvent.AXIS_BRAKE)) > 0.5f)
                got.accept(PadMap.source("BUTTON_L2"));
            else if (Math.max(event.getAxisValue(MotionEvent.AXIS_RTRIGGER),
                    event.getAxisValue(MotionEvent.AXIS_GAS)) > 0.5f)
                got.accept(PadMap.source("BUTTON_R2"));
            else if (event.getAxisValue(MotionEvent.AXIS_HAT_X) < -0.5f)
                got.accept(PadMap.source("DPAD_LEFT"));
            else if (event.getAxisValue(MotionEvent.AXIS_HAT_X) > 0.5f)
                got.accept(PadMap.source("DPAD_RIGHT"));
            else if (event.getAxisValue(MotionEvent.AXIS_HAT_Y) < -0.5f)
                got.accept(PadMap.source("DPAD_UP"));
            else if (event.getAxisValue(MotionEvent.AXIS_HAT_Y) > 0.5f)
                got.accept(PadMap.source("DPAD_DOWN"));
            // Joystick moves are consumed even when no axis passes the threshold.
            return true;
        });
        d.setOnShowListener(dlg -> body.requestFocus());
        d.show();
    }

    /**
     * ordering is passed through to PadMap.parse. save gets the new spec, and onReset runs from
     * the neutral button without looking at any edits in the map.
     */
    private static void edit(Activity activity, String title, String scope, String current,
            int ordering, Consumer<String> save, String resetLabel, Runnable onReset) {
        PadMap map = PadMap.parse(current, ordering);
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.addView(Ui.small(activity,
                scope + " " + Tx.s(R.string.game_tap_a_switch_button)));
        // rows is indexed by switch number but filled only for indices in EDIT_ORDER, so other
        // slots stay null and refresh never touches them.
        Ui.Setting[] rows = new Ui.Setting[PadMap.SWITCH.length];
        //每台一行,用了哪颗键实时写在值上
        Runnable[] refresh = new Runnable[1];
        refresh[0] = () -> {
            for (int i : PadMap.EDIT_ORDER)
                rows[i].value(Tx.s(R.string.game_controller_colon, map.pressedBy(i)));
        };
        for (int i : PadMap.EDIT_ORDER) {
            int sw = i;
            rows[i] = new Ui.Setting(activity, "🎮",
                    Tx.s(R.string.game_switch_button, PadMap.SWITCH_NAMES[sw]),
                    v -> capture(activity, sw, src -> {
                        map.assign(src, sw);
                        refresh[0].run();
                    })).chevron(activity);
            Ui.add(col, rows[i].view, 0);
        }
        // Fills the values once before the sheet is shown.
        refresh[0].run();
        Ui.sheet(activity, title, col)
                //没改过就清掉,跟着上级走
                .setPositiveButton(Tx.s(R.string.game_save),
                        (dlg, w) -> save.accept(map.edited() ? map.spec() : ""))
                .setNeutralButton(resetLabel, (dlg, w) -> onReset.run())
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
    }

    //设置页的页面级
    public static void forDefault(Activity activity, Runnable refresh) {
        // The ordering is 2 when the xboxButtons setting is 2, otherwise 0. Reset stores an empty
        // string here, while forGame stores null.
        edit(activity, Tx.s(R.string.common_button_mapping),
                Tx.s(R.string.game_for_every_game_without_its), Prefs.padMap(activity),
                Prefs.xboxButtons(activity) == 2 ? 2 : 0,
                v -> {
                    Prefs.padMapDefault(activity, v);
                    refresh.run();
                },
                Tx.s(R.string.game_reset_to_default),
                () -> {
                    Prefs.padMapDefault(activity, "");
                    refresh.run();
                });
    }

    //游戏自己的,没自己的就从上级起
    public static void forGame(Activity activity, Game game, Runnable refresh) {
        String titleId = game.titleId;
        // Reads, saves and clears the entry for this titleId only. The ordering comes from that
        // title's xboxButtons value.
        edit(activity,
                Tx.s(R.string.game_title_for, Tx.s(R.string.common_button_mapping), game.name),
                Tx.s(R.string.game_mapping_for_game_only, game.name),
                Prefs.padMap(activity, titleId),
                Prefs.xboxButtons(activity, titleId) == 2 ? 2 : 0,
                v -> {
                    Prefs.padMap(activity, titleId, v);
                    refresh.run();
                },
                Tx.s(R.string.game_reset_to_default),
                () -> {
                    Prefs.padMap(activity, titleId, null);
                    refresh.run();
                });
    }

    //主页那行写什么。不传游戏看全局，传了就是那个游戏的
    public static String label(Activity activity, String titleId) {
        // With no titleId, the text is the summary of the global map. Otherwise gameLabel receives
        // both the title's own entry and Prefs.padMap for that title.
        if (titleId == null) return PadMap.summary(Prefs.padMap(activity));
        return PadMap.gameLabel(Prefs.ownPadMap(activity, titleId), Prefs.padMap(activity, titleId));
    }

    /** The reset of the Settings-wide map (GpuGl$$ExternalSyntheticLambda0 id 8). */
    static void resetGlobalMap(Activity activity, Runnable refresh) {
        Prefs.padMapDefault(activity, "");
        refresh.run();
    }

    /** Writes each edited switch's pad button on its row (GpuGl$$ExternalSyntheticLambda0 id 9). */
    static void showPressedButtons(Ui.Setting[] rows, PadMap map) {
        for (int i : PadMap.EDIT_ORDER)
            rows[i].value(Tx.s(R.string.game_controller_colon, map.pressedBy(i)));
    }
}
