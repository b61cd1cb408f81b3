/*
 * Stores what the per-game resolution sheets pick and hands it to a running game. A preset is
 * stored as its id together with the window and 3D scene it stands for, a scene or the advanced
 * row set apart turns the game's choice into "advanced", and a fixed mode is the game's window.
 * The sync methods answer whether a stored value changed, so a sheet that closed meanwhile can
 * skip the live step. applyLive sends the game's current picture lines to the game when it is
 * the one running; the window follows at once there, the 3D scene at the next start.
 */
package dev.daltavik.android;

import java.io.File;
import java.util.List;
import java.util.Objects;

final class ModeDialogs {
    private ModeDialogs() {}

    /** Pushes the game's lines through ctl.txt when this game is the one running. */
    static void applyLive(MainActivity a, Game g) {
        String[] running = HokkaidoBridge.runningGame(a);
        if (running != null && running[0].equalsIgnoreCase(g.titleId)) GameUpscaler.push(a, g.titleId);
    }

    /** Stores preset p with its window and scene; true when anything stored changed. */
    static boolean syncPreset(MainActivity a, Game g, ResPresets.Preset p) {
        String tid = g.titleId;
        List<ResPresets.Preset> presets = ResPresets.presets(Profile.of(tid));
        String window = ResPresets.window(presets, p.id, Prefs.gameWindow(a, tid));
        String scene = ResPresets.scene(presets, p.id, Prefs.sceneRes(a, tid));
        boolean changed = !p.id.equals(Prefs.resPreset(a, tid)) || !Prefs.ownWindow(a, tid)
                || !window.equals(Prefs.gameWindow(a, tid)) || !scene.equals(Prefs.sceneRes(a, tid));
        Prefs.resPreset(a, tid, p.id);
        Prefs.gameWindow(a, tid, window);
        Prefs.sceneRes(a, tid, scene);
        return changed;
    }

    /**
     * Stores the 3D scene p, or the game's own picture for null; the game's choice becomes
     * "advanced" when it has presets. True when the scene changed.
     */
    static boolean syncScene(MainActivity a, Game g, SceneRes.Preset p) {
        String tid = g.titleId;
        String scene = p == null ? "" : p.name;
        boolean changed = !scene.equals(Prefs.sceneRes(a, tid));
        Prefs.sceneRes(a, tid, scene);
        if (!ResPresets.presets(Profile.of(tid)).isEmpty()) Prefs.resPreset(a, tid, ResPresets.ADVANCED);
        return changed;
    }

    /** A game with fixed modes: the picked mode is its window. */
    static void saveMode(MainActivity a, Game g, String mode) {
        Prefs.gameWindow(a, g.titleId, mode);
    }

    /**
     * The advanced row: the game's choice becomes "advanced" and keeps the window stored for it
     * (adv); null leaves the window as it is.
     */
    static void saveAdvanced(MainActivity a, Game g, String adv) {
        Prefs.resPreset(a, g.titleId, ResPresets.ADVANCED);
        if (adv != null && !Objects.equals(adv, Prefs.gameWindow(a, g.titleId))) Prefs.gameWindow(a, g.titleId, adv);
    }

    /** Records the skip of the shader check for this pack and stops a running check. */
    static void skipCheck(MainActivity a, File pack) {
        Ondevice.sampleSkip(a, pack);
    }
}
