/*
 * Decides which controller holds player one. A Pad's rank comes from the chosen key, whether it is
 * external, whether it is full, and its vendor. connected admits only pads ranked EXTERNAL or
 * better, while active admits any pad once it gives input. Both hand the pad to the Host and then
 * let takeFirst give it slot 0 if it outranks the current holder. choose re-ranks pads after the
 * preference changes, and start replays a list in rank order.
 */
package dev.daltavik.android;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

//哪颗pad做一号
final class PadOrder {
    //等级,越小越前
    static final int CHOSEN = 0;
    static final int CONTROLLER = 1;
    static final int EXTERNAL = 2;
    static final int BUILT_IN = 3;
    static final int OTHER = 4;

    public interface Host {
        //这颗手柄的玩家号,0是一号
        int player(int id);
        //挂到手柄位上,小于0就算这台没接进来
        int add(Pad pad);
        //把一号位让给pad
        int first(Pad pad);
    }

    public static final class Pad {
        final int id, vendor;
        final String key, name;
        final boolean external, full;

        public Pad(int id, String key, String name, boolean external, boolean full, int vendor) {
            this.id = id;
            this.key = key != null ? key : "";
            this.name = name != null ? name : "";
            this.external = external;
            this.full = full;
            this.vendor = vendor;
        }
    }

    private final Host host;
    //接上的手柄
    private final Map<Integer, Pad> pads = new LinkedHashMap<>();
    //已经挂到手柄位上的
    private final Set<Integer> playing = new LinkedHashSet<>();
    //设置里的首选
    private String chosen;

    public PadOrder(Host host, String chosen) {
        this.host = host;
        this.chosen = chosen != null ? chosen : "";
    }

    //什么等级
    public static int rank(Pad pad, String chosen) {
        // A matching key wins even for a built-in pad. An empty chosen never matches.
        if (chosen != null && !chosen.isEmpty() && chosen.equals(pad.key))
            return CHOSEN;
        if (pad.external)
            return pad.full ? CONTROLLER : EXTERNAL;
        if (!pad.full) return OTHER;
        // A built-in full pad with vendor 0 drops to OTHER. For example, external=false, full=true
        // and vendor=0 gives rank 4.
        return pad.vendor != 0 ? BUILT_IN : OTHER;
    }

    //谁是一号
    private Pad holderOfFirst() {
        // Walks playing in insertion order and asks the Host for each pad's player number. It
        // returns null when no pad holds 0.
        for (int id : playing)
            if (host.player(id) == 0)
                return pads.get(id);
        return null;
    }

    private void takeFirst(Pad pad, boolean onInput) {
        if (host.player(pad.id) == 0)
            return;
        Pad holder = holderOfFirst();
        final int held;
        if (holder != null) {
            held = rank(holder, chosen);
        } else {
            // With no holder, MAX_VALUE lets any rank take slot one.
            held = Integer.MAX_VALUE;
        }
        final int mine = rank(pad, chosen);
        //等级更高才夺一号;按键激活时,内置或其他的同级也能夺
        if (held > mine || (onInput && held >= BUILT_IN && held == mine))
            host.first(pad);
    }

    //前count个轴里有推过半的才唤醒
    public static boolean wakes(float[] axes, int count) {
        for (int i = 0; i < count; i++)
            if (Math.abs(axes[i]) > 0.5f)
                return true;
        return false;
    }

    //接上的
    public boolean connected(Pad pad) {
        // A pad that is already playing returns true at once. A known pad that is not playing is
        // tried again.
        if (pads.containsKey(pad.id) && playing.contains(pad.id))
            return true;
        // The pad is stored even if it is then rejected, so choose and known can still see it.
        pads.put(pad.id, pad);
        if (!atConnect(pad, chosen))
            return false;
        if (host.add(pad) < 0)
            return false;
        playing.add(pad.id);
        takeFirst(pad, false);
        return true;
    }

    public boolean active(Pad pad) {
        if (playing.contains(pad.id))
            return true;
        // Skips atConnect, so built-in and OTHER pads join on their first input.
        pads.put(pad.id, pad);
        if (host.add(pad) < 0)
            return false;
        playing.add(pad.id);
        takeFirst(pad, true);
        return true;
    }

    //拔掉
    public void removed(int id) {
        // Only forgets the pad; the Host is not called.
        pads.remove(id);
        playing.remove(id);
    }

    public void choose(String value) {
        chosen = value != null ? value : "";
        Pad best = null;
        for (Pad pad : pads.values()) {
            // The candidates are pads already playing plus those that atConnect would admit under
            // the new chosen. The strict < keeps the earliest pad in pads order on ties.
            if (!playing.contains(pad.id) && !atConnect(pad, chosen))
                continue;
            if (best == null || rank(pad, chosen) < rank(best, chosen))
                best = pad;
        }
        if (best == null)
            return;
        // A winner that is not yet playing must first get a slot from the Host; if the Host
        // refuses, nothing changes.
        if (!playing.contains(best.id)) {
            if (host.add(best) < 0)
                return;
            playing.add(best.id);
            takeFirst(best, false);
            return;
        }
        takeFirst(best, false);
    }

    //当前的一号
    public Pad first() {
        return holderOfFirst();
    }

    //按等级顺序重放
    public void start(List<Pad> seen) {
        // The list is sorted as a copy, leaving the caller's list untouched. Ties in rank go by
        // ascending id, so the replay order is fixed.
        ArrayList<Pad> order = new ArrayList<>(seen);
        order.sort(Comparator.comparingInt((Pad pad) -> rank(pad, chosen))
                .thenComparingInt(pad -> pad.id));
        for (Pad pad : order)
            connected(pad);
    }

    public List<Pad> known() {
        // Returns a copy, so callers cannot change the tracked pads.
        return new ArrayList<>(pads.values());
    }

    public boolean plays(int id) {
        return playing.contains(id);
    }

    public static boolean atConnect(Pad pad, String chosen) {
        return rank(pad, chosen) <= EXTERNAL;
    }
}
