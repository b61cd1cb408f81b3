package org.galsatia.yuzu_emu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.galsatia.yuzu_emu.activities.EmulationActivity;
import org.galsatia.yuzu_emu.dialogs.FrameGenOptionClickListener;
import org.galsatia.yuzu_emu.dialogs.PresetBandAction;
import org.galsatia.yuzu_emu.features.input.NativeInput;
import org.galsatia.yuzu_emu.features.input.model.AnalogDirection;
import org.galsatia.yuzu_emu.features.input.model.NativeAnalog;
import org.galsatia.yuzu_emu.features.input.model.NpadStyleIndex;
import org.galsatia.yuzu_emu.features.settings.model.BooleanSetting;
import org.galsatia.yuzu_emu.features.settings.model.IntSetting;
import org.galsatia.yuzu_emu.features.settings.model.LongSetting;
import org.galsatia.yuzu_emu.features.settings.model.view.AnalogInputSetting;
import org.galsatia.yuzu_emu.features.settings.model.view.DateTimeSetting;
import org.galsatia.yuzu_emu.features.settings.ui.CustomPathsAction;
import org.galsatia.yuzu_emu.features.settings.ui.GpuUnswizzleDialogFragment;
import org.galsatia.yuzu_emu.features.settings.ui.InputPlayerAction;
import org.galsatia.yuzu_emu.features.settings.ui.NpadTypeSetting;
import org.galsatia.yuzu_emu.features.settings.ui.SettingsFragmentPresenter;
import org.galsatia.yuzu_emu.features.settings.ui.SettingsViewModel;
import org.galsatia.yuzu_emu.features.settings.ui.ShaderAppendAction;
import org.galsatia.yuzu_emu.features.settings.ui.ShaderSlotAction;
import org.galsatia.yuzu_emu.features.settings.ui.VibrationEnabledSetting;
import org.galsatia.yuzu_emu.fragments.EmulationFragment;
import org.galsatia.yuzu_emu.model.Game;
import org.galsatia.yuzu_emu.ui.main.MainActivity;
import org.galsatia.yuzu_emu.utils.NativeConfig;
import org.galsatia.yuzu_emu.utils.ParamPackage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The front end's setting items and quick-settings controls, reaching the core stand-in. The screens that
 * list them (the settings screen, the emulation screen's drawer) are not in the tree, so each test builds
 * the item as its screen would and works it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YuzuApplication.class)
public class SettingsItemsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SettingsFragmentPresenter presenter = new SettingsFragmentPresenter(new SettingsViewModel());
    private final NativeConfig config = NativeConfig.INSTANCE;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ArrayList<RadioButton> choices(int n) {
        ArrayList<RadioButton> views = new ArrayList<>();
        for (int i = 0; i < n; i++) views.add(new RadioButton(app));
        return views;
    }

    @Test
    public void quickSettingsFrameGenerationIsSavedWhileTheGameRuns() throws Exception {
        Game game = new Game("Test game", "file:///games/test.nsp", "1", "");
        ActivityController<EmulationActivity> screen = Robolectric.buildActivity(EmulationActivity.class,
                new Intent(app, EmulationActivity.class).putExtra("game", game)).setup();
        idle();
        EmulationFragment emulation = (EmulationFragment) screen.get().getSupportFragmentManager().getFragments().get(0);
        LobbyBrowserTest.await(NativeLibrary.INSTANCE::isRunning);
        BooleanSetting.RENDERER_FRAME_GEN.setBoolean(true);
        IntSetting.RENDERER_FRAME_GEN_TARGET_RATE.setInt(60);

        int[] multipliers = {2, 3, 4}, rates = {0, 30, 60}, flows = {50, 100};
        ArrayList<RadioButton> multiplierViews = choices(3), rateViews = choices(3), flowViews = choices(2);
        TextView summary = new TextView(app), flowSummary = new TextView(app);
        new FrameGenOptionClickListener(multipliers, 1, emulation.getQuickSettings(), summary, multiplierViews, new FrameLayout(app),
                rateViews, new FrameLayout(app), flowSummary, flowViews, rates, flows, 0).onClick(multiplierViews.get(1));

        config.reloadGlobalConfig();  // back to what was saved
        assertEquals(3, IntSetting.RENDERER_FRAME_GEN_MULTIPLIER.getInt(false));
        assertEquals(0, IntSetting.RENDERER_FRAME_GEN_TARGET_RATE.getInt(false));
        assertEquals("3x", summary.getText().toString());
        assertTrue(multiplierViews.get(1).isChecked());
        screen.pause().stop().destroy();
        assertFalse(NativeLibrary.INSTANCE.isRunning());
    }

    @Test
    public void postProcessingChainIsStoredForTheCore() {
        ArrayList<String> files = new ArrayList<>(Arrays.asList("crt.fx", "sharpen.fx")), techniques = new ArrayList<>(Arrays.asList("Main", "Sharpen"));
        new ShaderAppendAction(files, 0, techniques, presenter).invoke();
        new ShaderAppendAction(files, 1, techniques, presenter).invoke();
        presenter.getExpandedShaderSlots().add(1);
        new ShaderSlotAction(0, presenter, 0).invoke();
        assertEquals("sharpen.fx|Sharpen;", config.getString("post_processing_chain", true));
        assertTrue(presenter.getExpandedShaderSlots().isEmpty());

        new PresetBandAction(0, false).invoke();
        new InputPlayerAction(presenter, 4).invoke();
        assertEquals("", config.getString("post_processing_chain", true));
        assertEquals("0", config.getString("post_processing_enabled", true));
    }

    @Test
    public void inputItemsReachTheCore() {
        ArrayList<NpadStyleIndex> styles = new ArrayList<>(Arrays.asList(NpadStyleIndex.Fullkey, NpadStyleIndex.Handheld,
                NpadStyleIndex.JoyconDual, NpadStyleIndex.JoyconLeft));
        NpadTypeSetting type = new NpadTypeSetting(1, styles, presenter);
        type.setInt(2);
        assertEquals(2, type.getInt(false));
        assertTrue(presenter.getSettingsViewModel().getReloadListAndNotifyDataset().getValue());

        new VibrationEnabledSetting(1).setBoolean(false);
        assertFalse(new VibrationEnabledSetting(1).getBoolean(false));
        assertTrue(new VibrationEnabledSetting(0).getBoolean(false));

        // With a game's own config loaded, the item still sets the global value, and the game follows it.
        config.initializePerGameConfig("0100000000010000", "game");
        new VibrationEnabledSetting(2).setBoolean(false);
        assertFalse(new VibrationEnabledSetting(2).getBoolean(false));
        assertEquals("0", config.getString("player_2_vibration_enabled", false));
        config.unloadPerGameConfig();

        // A stick on controller axes: pushing up reads the vertical axis in its positive direction.
        NativeInput.INSTANCE.setStickParam(0, NativeAnalog.LStick, new ParamPackage("engine:pad,axis_x:0,axis_y:1"));
        assertEquals("pad: Axis 1+", new AnalogInputSetting(0, NativeAnalog.LStick, AnalogDirection.Up, 0).getSelectedValue());
        assertEquals("pad: Axis 1-", new AnalogInputSetting(0, NativeAnalog.LStick, AnalogDirection.Down, 0).getSelectedValue());
    }

    @Test
    public void gpuUnswizzleDialogSetsAndResetsTheTextureSize() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GpuUnswizzleDialogFragment dialog = new GpuUnswizzleDialogFragment();
        Bundle args = new Bundle();
        args.putInt("Position", 0);
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "unswizzle");
        idle();
        AutoCompleteTextView texture = (AutoCompleteTextView) dialog.getBinding().contentAbout;
        assertEquals("256 MB", texture.getText().toString());
        texture.getOnItemClickListener().onItemClick(null, null, 4, 0);
        assertEquals(4, IntSetting.GPU_UNSWIZZLE_TEXTURE_SIZE.getInt(false));
        dialog.getBinding().buttonGithub.performClick();
        assertEquals(2, IntSetting.GPU_UNSWIZZLE_TEXTURE_SIZE.getInt(false));
        assertEquals("256 MB", texture.getText().toString());
    }

    @Test
    public void systemItemsReachTheCore() {
        DateTimeSetting rtc = new DateTimeSetting(LongSetting.CUSTOM_RTC);
        rtc.getLongSetting().setLong(1700000000L);
        assertEquals("1700000000", config.getString("custom_rtc", true));
        CustomPathsAction.Companion.getSaveDirSetter().invoke("/sdcard/saves");
        assertEquals("/sdcard/saves", config.getString("save_directory", true));

        // Editing the overlay without a game opens the emulation screen and runs nothing.
        Intent edit = (Intent) CustomPathsAction.Companion.getEmulationIntentFactory().invoke(app);
        Robolectric.buildActivity(EmulationActivity.class, edit).setup();
        idle();
        assertFalse(NativeLibrary.INSTANCE.isRunning());
    }
}
