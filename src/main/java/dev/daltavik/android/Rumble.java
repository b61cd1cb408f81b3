/*
 * Turns per-player rumble requests from native code into amplitude commands for Android vibrators.
 * start registers this object as the listener and gives player 1 the phone's motor, and route and
 * reroute point each player slot at a controller's motor, the phone's, or nothing. onRumble
 * records each request in an envelope keyed by vibrator and starts the ticker on first need, and
 * tick decays the envelopes and sends only changed amplitudes. One lock on this object guards the
 * player map and the envelopes, while every Vibrator call is made outside it.
 */
package dev.daltavik.android;

import android.content.Context;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.InputDevice;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

// Routes the guest's vibration out to your real controllers and your phone.
//
// The native side tells us how hard each player's motors should buzz
// (`Native.setRumbleListener`). Rather than pass every small change on
// one by one, a ticker adopts the strongest value seen since the last
// tick, lets it decay, and sends only meaningful amplitude changes.
// Each controller's own Vibrator carries its player's buzz; the phone's
// motor is the fallback when the pad has none.
final class Rumble {

    /**
     * Null when there is no vibrator manager or its default vibrator has no motor; players given
     * the phone then map to null and their requests are dropped.
     */
    private final Vibrator phone;
    private final VibrationAttributes attrs;
    /**
     * Player slot, counted from 0, to its vibrator. A slot may map to null, which keeps it known
     * to reroute while silencing it, and several slots may share one Vibrator, such as the phone.
     */
    private final Map<Integer, Vibrator> byPlayer = new HashMap<>();

    public Rumble(Context context) {
        VibratorManager systemManager =
            context.getSystemService(VibratorManager.class);
        Vibrator defaultVibrator =
            systemManager != null ? systemManager.getDefaultVibrator() : null;
        this.phone =
            defaultVibrator != null && defaultVibrator.hasVibrator() ? defaultVibrator : null;
        // The buzz is played as media.
        this.attrs =
            new VibrationAttributes.Builder()
                .setUsage(VibrationAttributes.USAGE_MEDIA).build();
    }

    public void stopAll() {
        Vibrator[] silenced;
        synchronized (this) {
            // Snapshot the vibrators under the lock so the cancels below run outside it; the
            // values can be null, hence the check there.
            silenced = byPlayer.values().toArray(new Vibrator[0]);
            // Forget the smoothing's memory too, so the next tick
            // starts from an idle motor instead of a remembered buzz.
            for (Env e : env.values()) {
                e.out = 0.0f;
                e.peak = 0.0f;
                e.now = 0.0f;
                e.amp = 0;
            }
        }
        for (Vibrator vibrator : silenced) {
            if (vibrator != null) {
                vibrator.cancel();
            }
        }
    }

    /**
     * Routes the device's player to the controller's own vibrator, or to
     * the phone's when the controller has none.
     */
    public void route(int androidDeviceId) {
        int playerSlot = Native.devicePlayer(androidDeviceId);
        InputDevice device = InputDevice.getDevice(androidDeviceId);
        // A negative slot or a device that is gone leaves the current routing unchanged.
        if (playerSlot < 0 || device == null) {
            return;
        }
        VibratorManager vibratorManager = device.getVibratorManager();
        // Any vibrator id means the pad has its own motor; otherwise the player falls back to the
        // phone, which may itself be null.
        boolean controllerBuzz = vibratorManager.getVibratorIds().length > 0;
        Vibrator vibrator = controllerBuzz ? vibratorManager.getDefaultVibrator() : phone;
        // Logs only when set reports a change, so routing the same device twice stays quiet; the
        // note numbers players from 1.
        if (set(playerSlot, vibrator)) {
            Native.note(
                "rumble: player "
                    + (playerSlot + 1)
                    + " ("
                    + device.getName()
                    + ") on "
                    + (vibrator == null
                        ? "no vibrator"
                        : controllerBuzz ? "the controller's vibrator" : "the phone's vibrator"));
        }
    }

    /**
     * Resets every known player to its default, then routes each device
     * again.
     */
    public void reroute(Iterable<Integer> androidDeviceIds) {
        Integer[] knownPlayers;
        synchronized (this) {
            // Copy the keys so that set, which takes the lock itself and calls out to Native, runs
            // without it; route below may then assign each player again.
            knownPlayers = byPlayer.keySet().toArray(new Integer[0]);
        }
        for (int playerSlot : knownPlayers) {
            // Player 1 falls back to the phone; the others go silent
            // until a device claims them again.
            set(playerSlot, playerSlot == 0 ? phone : null);
        }
        for (int androidDeviceId : androidDeviceIds) {
            route(androidDeviceId);
        }
    }

    /**
     * Registers for the native rumble callbacks and gives player 1 the
     * phone's vibrator.
     */
    public boolean start() {
        if (!Native.setRumbleListener(this)) {
            return false;
        }
        set(0, phone);
        Native.note(
            "rumble: "
                + (phone == null
                    ? "no vibrator in the phone"
                    : "the phone's vibrator"
                        + (phone.hasAmplitudeControl()
                            ? ""
                            : " (no amplitude control: full strength)")));
        return true;
    }

    public void mute(boolean muted) {
        // The flag is volatile because onRumble reads it outside the lock. Unmuting sends nothing
        // by itself: motors restart at the next non-zero request.
        this.muted = muted;
        if (muted) {
            stopAll();
        }
    }

    /**
     * Smoothing state per vibrator: the latest request, the peak since
     * the last tick, the smoothed output and the amplitude last sent.
     */
    public static final class Env {
        float now;
        float peak;
        float out;
        /**
         * Amplitude in 0..255 last committed to the motor; 0 means it was last cancelled or never
         * started.
         */
        int amp;

        private Env() {}
    }

    // Release per tick: the output falls to this share of itself unless
    // a stronger request lifts it; anything under 0.02 is cut outright.
    private static final float DECAY = 0.6f;
    // commit only meaningful changes (the limit is 255)
    private static final int STEP = 6;
    // 40 ms: 25 updates a second
    private static final int TICK_MS = 40;

    /**
     * Keyed by instance identity, so players sharing one Vibrator share one envelope; entries are
     * only ever added, and stopAll zeroes them rather than removing them.
     */
    private final Map<Vibrator, Env> env = new IdentityHashMap<>();
    private ScheduledExecutorService ticker;
    private volatile boolean muted;

    private void tick() {
        // Copy out under the lock, commit to the motors outside it:
        // a Vibrator call may block, and the game's callbacks must
        // not wait behind it.
        Map<Vibrator, Integer> dues = new IdentityHashMap<>();
        synchronized (this) {
            for (Map.Entry<Vibrator, Env> slot : env.entrySet()) {
                Env e = slot.getValue();
                // A request that rose and fell between ticks still counts through peak, which is
                // then reset to cover only the next interval.
                float want = Math.max(e.peak, e.now);
                e.peak = 0.0f;
                float carry = e.out * DECAY;
                e.out = Math.max(want, carry);
                if (e.out < 0.02f) {
                    e.out = 0.0f;
                }
                // The square root lifts low levels: out 0.25 gives round(0.5 * 255) = 128, and the
                // smallest surviving out, 0.02, gives 36.
                int amp =
                    e.out <= 0.0f
                        ? 0
                        : Math.max(
                            1,
                            Math.min(
                                255,
                                Math.round((float) Math.sqrt(e.out) * 255.0f)));
                // Starting and stopping always go out; other changes
                // only once they are at least STEP apart.
                if (amp != e.amp
                    && (amp == 0
                        || e.amp == 0
                        || Math.abs(amp - e.amp) >= STEP)) {
                    // e.amp moves only when a change is sent, so small drifts add up against the
                    // last committed value: 180 to 176 is held (4 < 6), 180 to 140 is sent.
                    e.amp = amp;
                    dues.put(slot.getKey(), amp);
                }
            }
        }
        for (Map.Entry<Vibrator, Integer> due : dues.entrySet()) {
            if (due.getValue() == 0) {
                due.getKey().cancel();
                continue;
            }
            // One 10-second segment repeated from index 0 keeps the motor at this amplitude until
            // the next change or a cancel replaces it.
            VibrationEffect effect =
                VibrationEffect.createWaveform(
                    new long[] {10000L},
                    new int[] {due.getValue()},
                    0);
            if (attrs != null) {
                due.getKey().vibrate(effect, attrs);
            } else {
                due.getKey().vibrate(effect);
            }
        }
    }

    public void onRumble(int player, float lowFrequency, float highFrequency) {
        if (muted) {
            return;
        }
        synchronized (this) {
            Vibrator vibrator = byPlayer.get(player);
            if (vibrator == null) {
                return;
            }
            Env e = env.get(vibrator);
            if (e == null) {
                e = new Env();
                env.put(vibrator, e);
            }
            // Clamped to 0..1; a later request before the tick overwrites now, while peak keeps
            // the highest of them.
            e.now = Math.max(0.0f, Math.min(1.0f, Math.max(lowFrequency, highFrequency)));
            e.peak = Math.max(e.peak, e.now);
            if (ticker == null && e.now > 0.0f) {
                // lazy: no background thread unless the guest
                // actually rumbles; daemonized so it can never
                // keep the process alive
                ticker =
                    Executors.newSingleThreadScheduledExecutor(
                        r -> {
                            Thread thread = new Thread(r, "rumble");
                            thread.setDaemon(true);
                            return thread;
                        });
                // Zero initial delay: the first tick runs at once, then every TICK_MS.
                ticker.scheduleAtFixedRate(this::tick, 0, TICK_MS, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Gives the player a vibrator, silencing the one it had. Returns
     * false when nothing changed.
     */
    private boolean set(int playerSlot, Vibrator vibrator) {
        Vibrator previous;
        synchronized (this) {
            previous = byPlayer.get(playerSlot);
            // The containsKey check makes a first assignment of null to an unseen slot still count
            // as a change and get recorded.
            if (((previous == vibrator) && byPlayer.containsKey(playerSlot))) {
                return false;
            }
            byPlayer.put(playerSlot, vibrator);
        }
        if (previous != null) {
            previous.cancel();
            synchronized (this) {
                Env pe = env.get(previous);
                if (pe != null) {
                    // The motor is stopped now, so the next tick starts it again if still wanted.
                    pe.amp = 0;
                }
            }
        }
        Native.rumbleRoute(playerSlot, vibrator != null);
        return true;
    }
}
