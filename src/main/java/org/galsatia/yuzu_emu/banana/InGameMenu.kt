/*
 * Shows a drawer UI over a running game: a start-side navigation menu with pause, controls, quick
 * settings, input overlay and exit entries, and an end-side sheet that mirrors a screen-supplied
 * layout of setting views into styled rows. The screen object supplies all state and actions.
 * built() rebuilds the sheet rows from a source layout and registers sync lambdas in PanelRows,
 * and a 300 ms tick reruns them while the sheet is visible. Gamepad keys and stick or hat motion
 * become four direction codes (1 up, 2 down, 3 left, 4 right) that move focus only within
 * whichever drawer is open. Closing both drawers hides the layout and calls screen.close().
 */
package org.galsatia.yuzu_emu.banana

import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.view.children
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.navigation.NavigationView
import com.google.android.material.slider.Slider
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textview.MaterialTextView
import dev.lichii.android.R
import dev.daltavik.android.HokkaidoInGame
import kotlin.math.roundToInt

/** In-game drawer menu with a quick settings sheet, usable by touch and gamepad. */
class InGameMenu(private val screen: HokkaidoInGame.Screen) : HokkaidoInGame.Menu {
    /**
     * Themed context for every view here: the first screen theme is the base, or the app theme
     * when none is given, and the night mode is forced from screen.night().
     */
    private val context = ContextThemeWrapper(
        screen.activity(),
        if (screen.themes().isNotEmpty()) screen.themes()[0] else R.style.Theme_Eden_Main
    ).apply {
        applyOverrideConfiguration(Configuration(screen.activity().resources.configuration).apply {
            // Clears only the night bits of uiMode, then ORs in yes or no, so other uiMode flags
            // are kept.
            uiMode = uiMode and Configuration.UI_MODE_NIGHT_MASK.inv() or
                if (screen.night()) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
        })
        // Remaining themes are layered in order with force set, so later ones override attributes
        // of the base.
        screen.themes().drop(1).forEach { theme.applyStyle(it, true) }
    }
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Starts hidden. A full-size FrameLayout is added first because DrawerLayout treats its first
     * child as the main content, and the two drawers are added later in init.
     */
    private val drawer = DrawerLayout(context).apply {
        visibility = View.GONE
        addView(FrameLayout(context), DrawerLayout.LayoutParams(-1, -1))
    }
    private val menu = NavigationView(context).apply {
        // Reads colorSurface from the themed context, with 0 as fallback, and recycles the typed
        // array right after.
        val surface = this@InGameMenu.context.obtainStyledAttributes(intArrayOf(R.attr.colorSurface)).run {
            getColor(0, 0).also { recycle() }
        }
        // The header shows the game name, a fixed engine label, and the driver name, or a
        // system-driver label when screen.driver() is null.
        inflateHeaderView(R.layout.header_in_game)
            .run {
                requireViewById<TextView>(R.id.text_game_title).text = screen.name()
                requireViewById<TextView>(R.id.cpu_backend).text = context.getString(R.string.game_engine_native)
                requireViewById<TextView>(R.id.gpu_vendor).text =
                    screen.driver() ?: context.getString(R.string.system_gpu_driver)
            }
        // Item ids 1 to 5 are the keys that the selection listener and refreshMenu look up.
        menu.apply {
            add(0, 1, 0, R.string.emulation_pause).setIcon(R.drawable.ic_pause)
            add(0, 2, 1, R.string.emulation_show_overlay).setIcon(R.drawable.ic_controller)
            add(0, 3, 2, R.string.quick_settings).setIcon(R.drawable.ic_settings)
            add(0, 4, 3, R.string.emulation_input_overlay).setIcon(R.drawable.ic_overlay)
            add(0, 5, 4, R.string.emulation_exit).setIcon(R.drawable.ic_exit)
        }
        setNavigationItemSelectedListener { t ->
            when (t.itemId) {
                1 -> {
                    // The item reads "Resume" while the game is paused.
                    if (screen.paused()) screen.resume() else screen.pause()
                    // Posted so the pause title and icon are refreshed after the state has
                    // changed, and gamepad focus is restored on the menu.
                    handler.post { refreshMenu(); focusFirst() }
                    true
                }
                2 -> {
                    screen.showControls(!screen.controlsShown())
                    handler.post { refreshMenu(); focusFirst() }
                    true
                }
                3 -> {
                    // Posted so the sheet opens after the selection callback has returned.
                    handler.post { openSheet(0) }
                    true
                }
                4 -> {
                    handler.post { openSheet(1) }
                    true
                }
                5 -> {
                    screen.stop()
                    true
                }
                else -> false
            }
        }
        setBackgroundColor(surface)
    }
    private val tabs = TabLayout(context)
    private lateinit var scroll: ScrollView
    /**
     * Inflates the quick settings scroll view and inserts the tab strip at index 1 of its inner
     * list. This also assigns the lateinit scroll, which container below needs.
     */
    private val sheet = NavigationView(context).apply {
        scroll = LayoutInflater.from(this@InGameMenu.context)
            .inflate(R.layout.layout_quick_settings, this, false) as ScrollView
        val list = scroll.getChildAt(0) as LinearLayout
        list.addView(
            tabs.apply {
                tabMode = TabLayout.MODE_SCROLLABLE
                screen.tabs().forEach { label ->
                    addTab(newTab().apply { text = label })
                }
                addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                    override fun onTabSelected(t: TabLayout.Tab?) {
                        // A null tab is passed on as -1.
                        screen.showTab(t?.position ?: -1)
                    }

                    override fun onTabUnselected(t: TabLayout.Tab?) {
                    }

                    override fun onTabReselected(t: TabLayout.Tab?) {
                    }
                })
            },
            1,
            LinearLayout.LayoutParams(-1, -2)
        )
        addView(scroll)
        val surface = this@InGameMenu.context.obtainStyledAttributes(intArrayOf(R.attr.colorSurface)).run {
            getColor(0, 0).also { recycle() }
        }
        setBackgroundColor(surface)
    }
    /**
     * Relies on sheet having been initialized above. Reordering these properties would touch
     * scroll before it is assigned.
     */
    private val container = scroll.requireViewById<LinearLayout>(R.id.quick_settings_container)
    /**
     * The callback lets rows stop the drawer from intercepting touches.
     */
    private val rows = PanelRows(context, container) { dontIntercept ->
        // Rows can stop the drawer from intercepting touches.
        drawer.requestDisallowInterceptTouchEvent(dontIntercept)
    }
    /**
     * Tab that built() last filled, -1 before the first build. Used to keep the scroll offset when
     * the same tab is rebuilt.
     */
    private var shownTab = -1
    /**
     * Direction currently held (0 for none). Shared by padKey and padMotion so a held input moves
     * focus only once.
     */
    private var heldDir = 0

    /**
     * Resyncs the rows every 300 ms. It stops rescheduling itself once the end drawer is no longer
     * visible.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (!drawer.isDrawerVisible(Gravity.END)) return
            rows.sync()
            handler.postDelayed(this, 300)
        }
    }

    init {
        drawer.addView(
            menu,
            DrawerLayout.LayoutParams(-2, -1, Gravity.START)
        )
        drawer.addView(
            sheet,
            DrawerLayout.LayoutParams(-2, -1, Gravity.END)
        )
        drawer.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerOpened(d: View) {
                // Only opening the sheet starts the tick. Removing it first keeps a single chain
                // of callbacks.
                if (d !== sheet) return
                handler.removeCallbacks(tick)
                handler.postDelayed(tick, 300)
            }

            override fun onDrawerClosed(d: View) {
                // This runs once per closed drawer. The layout is hidden and the screen notified
                // only when neither drawer is still visible.
                if (drawer.isDrawerVisible(Gravity.START)) return
                if (drawer.isDrawerVisible(Gravity.END)) return
                handler.removeCallbacks(tick)
                drawer.visibility = View.GONE
                screen.close()
            }
        })
    }

    /**
     * Rebuilds the sheet from the source views of a tab. Each source view is mirrored into a row,
     * or moved in, and given a sync lambda that copies its state back.
     */
    override fun built(tab: Int, rows: LinearLayout) {
        // For example, rebuilding tab 2 while tab 2 is shown keeps the current scrollY, while
        // switching from tab 0 to tab 2 starts at 0.
        val scrollY = if (tab == shownTab) scroll.scrollY else 0
        shownTab = tab
        val panel = this.rows
        val out = panel.container
        out.removeAllViews()
        panel.syncs.clear()
        panel.source = rows
        val views = ArrayList<View>()
        // Fills views from the rows layout. The loop below then walks it with a manual index.
        PanelRows.flatten(rows, views)
        // Mirror each source view into a quick settings row.
        var i = 0
        // The index is advanced by hand because a label followed by a RadioGroup or SeekBar uses
        // two entries and is built as one titled row.
        while (i < views.size) {
            val view = views[i]
            val next = views.getOrNull(i + 1)
            i++
            when {
                // A RadioGroup or SeekBar with no label before it gets a row with no title.
                view is RadioGroup -> panel.choice(null, view)
                view is SeekBar -> panel.slider(null, view)
                // Branch order matters: CompoundButton is a Button and Button is a TextView, so
                // these are checked before the TextView cases.
                view is CompoundButton -> {
                    val item = panel.item()
                    val row = item.requireViewById<ViewGroup>(R.id.switch_container)
                    val title = item.requireViewById<TextView>(R.id.switch_title)
                    val toggle = item.requireViewById<SwitchMaterial>(R.id.setting_switch)
                    row.visibility = View.VISIBLE
                    // The guard keeps the mirror and the source from writing to each other in a
                    // loop. Without it, the sync below, which sets toggle.isChecked, would write
                    // back to the source.
                    toggle.setOnCheckedChangeListener { _, checked ->
                        if (view.isChecked != checked) view.isChecked = checked
                    }
                    row.setOnClickListener { toggle.toggle() }
                    // Copies title, checked and enabled state and visibility from the source each
                    // time panel.sync() runs.
                    panel.syncs.add {
                        title.text = view.text
                        toggle.isChecked = view.isChecked
                        toggle.isEnabled = view.isEnabled
                        item.visibility = view.visibility
                    }
                    out.addView(item)
                }
                view is Button -> {
                    val item = panel.item()
                    val header = item.requireViewById<ViewGroup>(R.id.setting_header)
                    val title = item.requireViewById<TextView>(R.id.setting_title)
                    val value = item.requireViewById<TextView>(R.id.setting_value)
                    val icon = item.requireViewById<ImageView>(R.id.expand_icon)
                    header.visibility = View.VISIBLE
                    // Turns the expand chevron sideways, since these rows act as buttons rather
                    // than expanders.
                    icon.rotation = -90f
                    header.setOnClickListener {
                        // Forwards the click to the source button, then syncs at once instead of
                        // waiting for the next tick.
                        view.performClick()
                        panel.sync()
                    }
                    panel.syncs.add {
                        title.text = view.text
                        // The source button's contentDescription becomes the value line, which is
                        // hidden when it is null or empty.
                        val detail = view.contentDescription
                        value.text = detail
                        value.visibility = if (detail.isNullOrEmpty()) View.GONE else View.VISIBLE
                        header.isEnabled = view.isEnabled
                        item.visibility = view.visibility
                    }
                    out.addView(item)
                }
                view is TextView && next is RadioGroup -> {
                    panel.choice(view, next)
                    i++
                }
                view is TextView && next is SeekBar -> {
                    panel.slider(view, next)
                    i++
                }
                view is TextView -> {
                    // Bold text becomes a section header. A divider is added only when rows
                    // already exist, so the first header has none.
                    if (view.typeface?.isBold == true) {
                        val divider = if (out.childCount > 0) {
                            panel.inflater.inflate(R.layout.item_quick_settings_divider, out, false)
                                .also { out.addView(it) }
                        } else null
                        val header = panel.text(R.style.TextAppearance_Material3_TitleSmall, 16)
                        header.setTextColor(panel.color(R.attr.colorPrimary))
                        header.setTypeface(header.typeface, Typeface.BOLD)
                        panel.syncs.add {
                            header.text = view.text
                            header.visibility = view.visibility
                            divider?.visibility = view.visibility
                        }
                        out.addView(header)
                    } else {
                        val note = panel.text(R.style.TextAppearance_Material3_BodySmall, 4)
                        note.setTextColor(panel.color(R.attr.colorOnSurfaceVariant))
                        panel.syncs.add {
                            note.text = view.text
                            note.visibility = view.visibility
                        }
                        out.addView(note)
                    }
                }
                // A horizontal row of labels is copied into equal-weight columns. With three
                // labels the alignments are start, start, end; a single label stays at start.
                view is LinearLayout && view.orientation == LinearLayout.HORIZONTAL -> {
                    val row = LinearLayout(panel.context)
                    row.orientation = LinearLayout.HORIZONTAL
                    val side = (24 * panel.dp).roundToInt()
                    row.setPadding(side, 0, side, (4 * panel.dp).roundToInt())
                    val labels = view.children.filterIsInstance<TextView>().toList()
                    val copies = labels.mapIndexed { index, _ ->
                        MaterialTextView(panel.context).apply {
                            setTextAppearance(R.style.TextAppearance_Material3_BodySmall)
                            setTextColor(panel.color(R.attr.colorOnSurfaceVariant))
                            textAlignment = if (index == labels.lastIndex && index > 0) {
                                View.TEXT_ALIGNMENT_VIEW_END
                            } else View.TEXT_ALIGNMENT_VIEW_START
                            row.addView(this, LinearLayout.LayoutParams(0, -2, 1f))
                        }
                    }
                    panel.syncs.add {
                        labels.forEachIndexed { index, label -> copies[index].text = label.text }
                        row.visibility = view.visibility
                    }
                    out.addView(row)
                }
                else -> {
                    (view.parent as? ViewGroup)?.removeView(view)
                    // Any other view was detached from its source parent just above and is moved
                    // into a padded box rather than mirrored, so only the box visibility needs
                    // syncing.
                    val box = LinearLayout(panel.context)
                    val side = (24 * panel.dp).roundToInt()
                    val gap = (4 * panel.dp).roundToInt()
                    box.setPadding(side, gap, side, gap)
                    box.addView(view, LinearLayout.LayoutParams(-1, -2))
                    panel.syncs.add { box.visibility = view.visibility }
                    out.addView(box)
                }
            }
        }
        // Fills every row once, before the first tick.
        panel.sync()
        // Posted so the scroll is restored after the new rows have been laid out.
        scroll.post { scroll.scrollTo(0, scrollY) }
    }

    /**
     * Titles are refreshed before the drawer is shown, and the start drawer opens first.
     */
    override fun open() {
        refreshMenu()
        drawer.visibility = View.VISIBLE
        drawer.openDrawer(Gravity.START)
    }

    /**
     * closeDrawers leads to onDrawerClosed, which hides the layout and calls screen.close(). When
     * the drawer is already hidden, nothing else happens here.
     */
    override fun close() {
        handler.removeCallbacks(tick)
        if (drawer.visibility == View.VISIBLE) drawer.closeDrawers()
    }

    override fun view(): View = drawer

    override fun focus() {
        handler.post { focusFirst() }
    }

    /**
     * Focuses the first shown focusable of the open panel. requestFocusFromTouch also leaves touch
     * mode, so the focus highlight is drawn for gamepad use.
     */
    fun focusFirst() {
        val sheetOpen = drawer.isDrawerVisible(Gravity.END)
        (if (sheetOpen) sheet else menu)
            .getFocusables(View.FOCUS_FORWARD)
            .firstOrNull { it.isShown }
            ?.requestFocusFromTouch()
    }

    /**
     * Selecting a different tab fires the tab listener, which calls screen.showTab. Reselecting
     * the current tab would not fire onTabSelected, so showTab is then called directly.
     */
    fun openSheet(tab: Int) {
        drawer.closeDrawer(Gravity.START)
        val changing = tabs.selectedTabPosition != tab
        if (changing) {
            tabs.getTabAt(tab)?.select()
        } else screen.showTab(tab)
        drawer.openDrawer(Gravity.END)
    }

    fun move(dir: Int) {
        val focus = drawer.findFocus()
        // In touch mode or with nothing focused, the first direction press only sets focus and
        // does not move it.
        if (focus == null || drawer.isInTouchMode) {
            focusFirst()
            return
        }
        // Sliders use their own keys for values.
        if (focus is Slider && (dir == 3 || dir == 4)) {
            // Direction 3 maps to the left key and 4 to the right key, which change the slider
            // value.
            val key = if (dir == 3) KeyEvent.KEYCODE_DPAD_LEFT else KeyEvent.KEYCODE_DPAD_RIGHT
            focus.onKeyDown(key, KeyEvent(KeyEvent.ACTION_DOWN, key))
            return
        }
        val next = focus.focusSearch(
            when (dir) {
                1 -> View.FOCUS_UP
                2 -> View.FOCUS_DOWN
                3 -> View.FOCUS_LEFT
                else -> View.FOCUS_RIGHT
            }
        ) ?: return
        // Walks up the parents of the candidate and accepts it only if it lies inside the open
        // panel, so focus cannot leave into the other drawer or the game content.
        val scope = if (drawer.isDrawerVisible(Gravity.END)) sheet else menu
        var p: View? = next
        while (p != null) if (p === scope) {
            next.requestFocus()
            return
        } else p = p.parent as? View
    }

    /**
     * Consumes every key except Back, including keys that have no action, so gamepad input does
     * not reach the game while the menu is shown.
     */
    override fun padKey(e: KeyEvent, confirm: Int, menuKey: Int): Boolean {
        val code = e.keyCode
        // Back is left to the platform.
        if (code == KeyEvent.KEYCODE_BACK) return false
        val dir = when (code) {
            KeyEvent.KEYCODE_DPAD_UP -> 1
            KeyEvent.KEYCODE_DPAD_DOWN -> 2
            KeyEvent.KEYCODE_DPAD_LEFT -> 3
            KeyEvent.KEYCODE_DPAD_RIGHT -> 4
            else -> 0
        }
        // Key up clears the held direction only when it matches, so releasing one direction does
        // not clear another that is still held.
        if (e.action == KeyEvent.ACTION_UP) {
            if (dir != 0 && dir == heldDir) heldDir = 0
            return true
        }
        if (e.action != KeyEvent.ACTION_DOWN) return true
        val first = e.repeatCount == 0
        if (dir != 0) {
            // A first press moves focus unless that direction is already held, for example by the
            // hat in padMotion. Auto-repeats always move.
            if (!first || dir != heldDir) move(dir)
            heldDir = dir
            return true
        }
        // Non-direction keys act only on the first press, not on repeats.
        if (!first) return true
        // From the sheet, the menu key goes back to the start menu with fresh titles. From the
        // menu, it asks the screen to close.
        if (code == menuKey) {
            if (drawer.isDrawerVisible(Gravity.END)) {
                drawer.closeDrawer(Gravity.END)
                refreshMenu()
                drawer.openDrawer(Gravity.START)
                handler.post { focusFirst() }
            } else screen.close()
            return true
        }
        when (code) {
            confirm, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                val focus = drawer.findFocus()
                // Like move(), a confirm press with no focus, or in touch mode, only sets focus.
                if (focus == null || drawer.isInTouchMode) focusFirst()
                else focus.performClick()
                return true
            }
            KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1 -> {
                if (drawer.isDrawerVisible(Gravity.END)) {
                    val count = tabs.tabCount
                    val delta = if (code == KeyEvent.KEYCODE_BUTTON_L1) -1 else 1
                    // Cycles through the tabs with wraparound. With 3 tabs, L1 on tab 0 gives (0 -
                    // 1 + 3) % 3 = 2, and R1 on tab 2 gives (2 + 1 + 3) % 3 = 0.
                    tabs.getTabAt((tabs.selectedTabPosition + delta + count) % count)?.select()
                    handler.post { focusFirst() }
                    return true
                }
            }
        }
        return true
    }

    override fun padMotion(e: MotionEvent): Boolean {
        // Only move events are read, and all motion is consumed.
        if (e.action != MotionEvent.ACTION_MOVE) return true
        // Use the hat when present; otherwise read the stick.
        val hx = e.getAxisValue(MotionEvent.AXIS_HAT_X)
        val hy = e.getAxisValue(MotionEvent.AXIS_HAT_Y)
        // The hat is used if either of its axes is non-zero. Otherwise both values come from the
        // stick.
        val x = if (hx != 0f || hy != 0f) hx else e.getAxisValue(MotionEvent.AXIS_X)
        val y = if (hx != 0f || hy != 0f) hy else e.getAxisValue(MotionEvent.AXIS_Y)
        // Vertical is checked first, so a diagonal such as x = 0.8, y = -0.7 counts as up (1).
        // Values within 0.5 of centre give 0.
        val dir = when {
            y < -0.5f -> 1
            y > 0.5f -> 2
            x < -0.5f -> 3
            x > 0.5f -> 4
            else -> 0
        }
        // Focus moves only when the direction changes. Holding the stick gives one move, and
        // returning to centre resets heldDir to 0.
        if (dir != heldDir) {
            heldDir = dir
            if (dir != 0) move(dir)
        }
        return true
    }

    /**
     * Items 1 and 2 are retitled from the current screen state. Item 1 also swaps between the play
     * and pause icons.
     */
    fun refreshMenu() {
        val paused = screen.paused()
        menu.menu.findItem(1).setTitle(if (paused) R.string.emulation_unpause else R.string.emulation_pause)
            .setIcon(if (paused) R.drawable.ic_play else R.drawable.ic_pause)
        menu.menu.findItem(2).setTitle(
            if (screen.controlsShown()) R.string.emulation_hide_overlay else R.string.emulation_show_overlay
        )
    }
}
