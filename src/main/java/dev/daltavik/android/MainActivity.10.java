/*
 * Runs the home screen, which shows a row of game tiles, starts games and reorders them, and
 * switches between the home, settings, users and per-game settings pages using the flags kept in
 * its fields. Two main-thread handlers poll background work. workTick redraws tiles that show
 * running on-device work every 700 ms, and updateTick rewrites the status lines of games with
 * shader or code updates every 2000 ms. Both stop while the activity is not resumed or has nothing
 * to watch. Key and touch events are filtered first to play select sounds, handle gamepad
 * shortcuts and keep Back inside sub-pages.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class MainActivity extends Activity{
  /**
   * Request codes for the pickers opened by addGame: REQ_IMPORT when a folder tree is chosen and
   * REQ_LOAD when a single document is chosen.
   */
  private static final int REQ_IMPORT = 2, REQ_LOAD = 3;

  private LinearLayout gameBox;

  private final List<Game> games = new ArrayList<>();

  private TextView userButton;
  /**
   * Page state. dispatchKeyEvent treats any of these, or a non-null settingsGame, as a sub-page
   * where a gamepad Back press goes to onBackPressed.
   */
  private boolean settingsPage, usersPage, advancedOpen;
  private Game settingsGame;
  private Ui.Setting updateRow, channelRow;
  /**
   * Order id of the game to select again after the next refresh; startMove and stepMove set it so
   * the moving tile keeps the selection.
   */
  private String keepSelected;

  /**
   * Shader progress as a 0–1 fraction for each status view. Weak keys let views that leave the
   * layout drop out without explicit removal.
   */
  private final Map<TextView, Float> shaderProgress = new WeakHashMap<>();
  private boolean resumed;
  /**
   * A "path:lastModified" stamp of the last finished job that caused a refresh, so the same
   * finished job triggers only one refresh.
   */
  private String updateDone;
  private final Map<TextView, Game> updating = new HashMap<>();
  private final Handler updateUi = new Handler(Looper.getMainLooper());
  private final Runnable updateRun = () -> updateTick();
  /**
   * Status views that last showed shader sampling. When sampling ends, the view is removed here
   * and the "up to date" toast is shown only once.
   */
  private final Set<TextView> sampleSeen = new HashSet<>();

  private final List<TileInfo> workTiles = new ArrayList<>();
  private final Handler workUi = new Handler(Looper.getMainLooper());
  private final Runnable workRun = () -> workTick();

  /**
   * Per-tile data stored as the tile view's tag. Code throughout tells game tiles apart from other
   * row children by checking for this tag. work becomes true once workTile turns the tile into a
   * progress tile.
   */
  public static final class TileInfo {
    final String name;
    final TextView st;
    final View.OnClickListener open;
    View ov;
    TextView ot, sub;
    ProgressBar pb;
    ProgressRing ring, badge;
    String version, workLine;
    boolean work;
    public TileInfo(String name, TextView st, View.OnClickListener open) {
      this.name=name; this.st=st; this.open=open;
    }
  }

  private ScrollView splitScroll;

  /**
   * Posting defers the scroll until after the pending layout. A y of zero or less is skipped
   * because the view already starts at the top.
   */
  private void scrollTo(int y){
    View v=splitScroll!=null?splitScroll:pageScroll();
    if(v==null || y<=0) return;
    v.post(() -> v.scrollTo(0, y));
  }
  private int scrollY(){
    View v=splitScroll!=null?splitScroll:pageScroll();
    return v==null?0:v.getScrollY();
  }

  /**
   * Matches the localized section title by exact string equality, so callers must pass the same
   * resource text. Any other title falls back to a bullet.
   */
  private static String sectionEmoji(String s){
    String[][] map={{Tx.s(R.string.settings_updates),"\uD83D\uDD04"},
        {Tx.s(R.string.common_appearance),"\uD83C\uDF17"},{Tx.s(R.string.common_display),"\uD83D\uDDA5\uFE0F"},
        {Tx.s(R.string.common_controls),"\uD83D\uDD79\uFE0F"},{Tx.s(R.string.common_defaults_for_all_games),"\uD83C\uDF9B\uFE0F"},
        {Tx.s(R.string.common_system),"\u2699\uFE0F"},{Tx.s(R.string.common_help),"\uD83D\uDEDF"}, {Tx.s(R.string.common_about),"\u2139\uFE0F"}};
    for(String[] m : map) if(m[0].equals(s)) return m[1];
    return "\u2022";
  }

  /**
   * Searches only the chain of first children, depth first, for the TextView tagged "section". It
   * returns null if the chain ends without one.
   */
  private static TextView sectionLabel(View child){
    if("section".equals(child.getTag()) && child instanceof TextView) return (TextView)child;
    if(child instanceof ViewGroup && ((ViewGroup)child).getChildCount()>0)
      return sectionLabel(((ViewGroup)child).getChildAt(0));
    return null;
  }

  private LinearLayout settingsCard(LinearLayout page){
    return Ui.add(page, Ui.listCard(this), 8);
  }

  private List<Game> shownGames(){
    return GameOrder.sort(games, Prefs.gameOrder(this), Game::orderId);
  }

  /**
   * The tag holds a numeric state for the status view. updateTick uses 1 for idle or paused and 3
   * for active work.
   */
  private static void state(TextView status, CharSequence text, int tint, int state){
    Ui.status(status, text, tint); status.setTag(state);
  }

  /**
   * Before launching, the game is passed to GameOrder.front with the current shown order, and the
   * result is saved, so recently played games rise in the list. The "no_pause" extra is carried
   * over from this activity's own intent.
   */
  private void start(Game g){
    Ondevice.playTakesLead(this);
    Game.touch(this, g);
    List<String> ids=new ArrayList<>();
    for(Game s : shownGames()) ids.add(s.orderId());
    Prefs.gameOrder(this, GameOrder.front(ids, g.orderId()));
    Intent i=new Intent(this, GameActivity.class)
        .putExtra("title_id", g.titleId).putExtra("name", g.name)
        .putExtra("game", g.gameDir).putExtra("pack", g.packDir);
    if(getIntent().getBooleanExtra("no_pause", false)) i.putExtra("no_pause", true);
    GameReturn.remember(this, g.titleId, g.name, g.gameDir, g.packDir);
    startActivity(i);
  }

  /**
   * moveId is non-null only while a tile is being moved. moveOrig keeps the order as it was when
   * the move began.
   */
  private String moveId; private List<String> moveOrig;
  private void startMove(Game g){
    moveId=g.orderId(); moveOrig=new ArrayList<>();
    for(Game s : shownGames()) moveOrig.add(s.orderId());
    keepSelected=moveId; refresh(); hintUpdate();
  }

  private void stepMove(int step){
    List<String> ids=new ArrayList<>();
    for(Game s : shownGames()) ids.add(s.orderId());
    List<String> moved=GameOrder.move(ids, moveId, step);
    // An unchanged list, for example when stepping past either end, saves nothing and skips the
    // refresh.
    if(moved.equals(ids)) return;
    Prefs.gameOrder(this, GameOrder.write(moved));
    keepSelected=moveId; refresh();
  }

  /**
   * Tapping the moving game ends move mode. Tapping another game moves by the index gap. With the
   * mover at index 1 and the tapped game at index 4, stepMove(3) is called. If either id is
   * missing, nothing happens.
   */
  private void tapMove(Game g){
    if(g.orderId().equals(moveId)){ endMove(true); return; }
    List<Game> shown=shownGames();
    int from=-1, to=-1;
    for(int i=0;i<shown.size();i++){
      if(shown.get(i).orderId().equals(moveId)) from=i;
      if(shown.get(i).orderId().equals(g.orderId())) to=i;
    }
    if(from>=0 && to>=0) stepMove(to-from);
  }

  // A job that exists but has neither finished nor been left without a state.
  private static Job stoppedJob(File pack, String titleId){
    File jobFile=Job.fileOf(DumpCheck.workOf(pack, titleId));
    try{
      // A missing job file yields null without any read. A job whose state is "done" or empty is
      // also treated as no job.
      Job j=jobFile.isFile() ? Job.read(jobFile) : null;
      if(j!=null && !"done".equals(j.state()) && !j.state().isEmpty()) return j;
    }catch(IOException e){
      // an unreadable job file counts as no job
    }
    return null;
  }

  private void styleUserButton(){
    if(userButton!=null) UsersUi.styleButton(this, userButton);
  }

  private boolean tilesShown;
  /**
   * Prepares only the first TileInfo child. Focus is requested only outside touch mode, and only
   * when tiles first appear or nothing holds focus. If the tile is not attached yet, the request
   * is posted and the condition is checked again.
   */
  private void startSelection(ViewGroup tilesRow){
    boolean justShown=!tilesShown; tilesShown=true;
    if(gameBox!=null) noFocusTint(gameBox);
    for(int i=0;i<tilesRow.getChildCount();i++) if(tilesRow.getChildAt(i).getTag() instanceof TileInfo){
      View tile=tilesRow.getChildAt(i); selectTile(tile, false);
      tile.setFocusedByDefault(true);
      if(!tile.isInTouchMode() && (justShown || getCurrentFocus()==null)){
        if(tile.isAttachedToWindow()) tile.requestFocus();
        else tile.post(() -> { if(justShown || getCurrentFocus()==null) tile.requestFocus(); });
      }
      break;
    }
  }

  @Override public boolean dispatchKeyEvent(KeyEvent e){
    int code=e.getKeyCode();
    // Back on a sub-page is consumed on both down and up, but acts only on up, so one press goes
    // back exactly one level.
    if(PadFocus.isBack(code) && (settingsPage || usersPage || settingsGame!=null || advancedOpen)){
      if(e.getAction()==KeyEvent.ACTION_UP) onBackPressed();
      return true;
    }
    if(e.getAction()==KeyEvent.ACTION_DOWN && e.getRepeatCount()==0 && (code==KeyEvent.KEYCODE_BUTTON_A || code==KeyEvent.KEYCODE_ENTER || code==KeyEvent.KEYCODE_DPAD_CENTER))
      UiSound.select(this);
    // In move mode the move keys take priority over every other home shortcut.
    if(moveId!=null && onHome() && moveKey(e)) return true;
    if(code==KeyEvent.KEYCODE_BUTTON_X && onHome() && !advancedOpen){
      View cur=getCurrentFocus();
      if(cur!=null && cur.getTag() instanceof TileInfo && !((TileInfo)cur.getTag()).work){
        // X needs a hold: the long click fires only on the first auto-repeat (repeatCount 1). Y
        // fires at once on the first down. Work tiles are excluded so their keys pass through.
        if(e.getAction()==KeyEvent.ACTION_DOWN && e.getRepeatCount()==1) cur.performLongClick();
        return true;
      }
    }
    if(code==KeyEvent.KEYCODE_BUTTON_Y && !settingsPage && !usersPage && settingsGame==null && !advancedOpen){
      View cur=getCurrentFocus();
      if(cur!=null && cur.getTag() instanceof TileInfo && !((TileInfo)cur.getTag()).work){
        if(e.getAction()==KeyEvent.ACTION_DOWN && e.getRepeatCount()==0) cur.performLongClick();
        return true;
      }
    }
    int shift=PadFocus.tabStep(code);
    // Tab keys are consumed whenever game settings are open. The page is rebuilt only if stepTab
    // reports that the tab changed.
    if(shift!=0 && settingsGame!=null){
      if(e.getAction()==KeyEvent.ACTION_DOWN && e.getRepeatCount()==0 && GameSettings.stepTab(settingsGame, shift)) gameSettingsTop();
      return true;
    }
    return super.dispatchKeyEvent(e);
  }

  private float tapX, tapY; private long tapAt;
  /**
   * A select sound plays only for a real tap: the finger stays within touch slop on both axes,
   * lifts before the long-press timeout, and lands on a clickable view.
   */
  @Override public boolean dispatchTouchEvent(MotionEvent ev){
    switch(ev.getActionMasked()){
      case MotionEvent.ACTION_DOWN: tapX=ev.getRawX(); tapY=ev.getRawY(); tapAt=ev.getEventTime(); break;
      case MotionEvent.ACTION_UP:
        float slop=ViewConfiguration.get(this).getScaledTouchSlop();
        if(Math.abs(ev.getRawX()-tapX)<=slop && Math.abs(ev.getRawY()-tapY)<=slop
            && ev.getEventTime()-tapAt<ViewConfiguration.getLongPressTimeout()
            && clickableAt(getWindow().getDecorView(), ev.getRawX(), ev.getRawY()))
          UiSound.select(this);
        break;
      default: break;
    }
    return super.dispatchTouchEvent(ev);
  }

  private LinearLayout tileRow(){
    HorizontalScrollView hscroll=new HorizontalScrollView(this);
    hscroll.setHorizontalScrollBarEnabled(false);
    hscroll.setClipToPadding(false);
    hscroll.setClipChildren(false);
    hscroll.setOnTouchListener(popListener(hscroll));
    hscroll.setHorizontalFadingEdgeEnabled(true);
    hscroll.setFadingEdgeLength(dp(40));
    hscroll.setOverScrollMode(View.OVER_SCROLL_NEVER);

    // Peek mode is used on narrow portrait screens. For screenWidthDp 360, peekTile is dp(202),
    // because 0.56 × 360 = 201.6 rounds to 202, and the row height is 1.3 times that.
    final boolean peek = getResources().getConfiguration().screenWidthDp < 600
        && getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT;
    final int peekTile = dp(Math.round(getResources().getConfiguration().screenWidthDp * 0.56f));
    LinearLayout row=new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setClipChildren(false); row.setClipToPadding(false);
    // Right padding of half the leftover width lets the last tile scroll to the screen centre.
    // Left padding is capped at dp(14).
    int side=peek ? (getResources().getDisplayMetrics().widthPixels-peekTile)/2 : dp(14);
    row.setPadding(peek ? Math.min(dp(14), side) : dp(14), 0, side, 0);
    hscroll.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

    if(peek){
      gameBox.setGravity(Gravity.CENTER_VERTICAL);
      gameBox.setPadding(0, 0, 0, dp(64));
      gameBox.addView(hscroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(peekTile * 1.3f)));
      // once scrolling settles, brings the tile nearest the middle to the centre
      final Runnable land = () -> {
        int center=hscroll.getScrollX()+hscroll.getWidth()/2;
        View nearest=null; int nearestDist=Integer.MAX_VALUE;
        for(int i=0;i<row.getChildCount();i++){
          View child=row.getChildAt(i);
          if(!(child.getTag() instanceof TileInfo)) continue;
          int dist=Math.abs(child.getLeft()+child.getWidth()/2-center);
          if(dist<nearestDist){ nearestDist=dist; nearest=child; }
        }
        if(nearest!=null) hscroll.smoothScrollTo(nearest.getLeft()+nearest.getWidth()/2-hscroll.getWidth()/2, 0);
      };
      // Each scroll change cancels the pending snap and posts it again, so the snap runs only
      // after 140 ms with no scrolling.
      hscroll.setOnScrollChangeListener((sv, sx, sy, osx, osy) -> { hscroll.removeCallbacks(land); hscroll.postDelayed(land, 140); });
    }else gameBox.addView(hscroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    final boolean peek2=peek; final int peek2Tile=peekTile;
    hscroll.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, oR, ob) -> {
      // Outside peek mode, a tile is 68% of the row height, capped at dp(180). A 200 px row gives
      // 136 px tiles. Layout params are set only when they differ, which avoids endless relayout
      // from inside the listener.
      int avail=b-t, tile=peek2 ? peek2Tile : Math.min(dp(180), Math.round(avail*0.68f));
      for(int i=0;i<row.getChildCount();i++){
        View child=row.getChildAt(i);
        if(!(child.getTag() instanceof TileInfo)) continue;
        ViewGroup.LayoutParams lp=child.getLayoutParams();
        if(lp.width!=tile || lp.height!=tile){ lp.width=tile; lp.height=tile; child.setLayoutParams(lp); }
      }
      // Padding of half the space left beside one tile, at least dp(14), lets the first and last
      // tiles sit in the middle.
      int side2=Math.max(dp(14), (r-l-tile)/2);
      if(row.getPaddingLeft()!=side2 || row.getPaddingRight()!=side2)
        row.setPadding(side2, 0, side2, 0);
    });
    return row;
  }

  /**
   * Turns a game tile into a progress tile. Both tap and long press go to workTap, and the overlay
   * tag is set to TRUE. The tile joins workTiles and is drawn once at once instead of waiting for
   * the next tick.
   */
  private void workTile(View tile){
    final TileInfo info=(TileInfo)tile.getTag(); info.work=true;
    info.ov.setTag(Boolean.TRUE);
    final View.OnClickListener detail=v -> workTap();
    tile.setOnClickListener(detail);
    tile.setOnLongClickListener(v -> { detail.onClick(v); return true; });
    info.ov.setBackground(Ui.round(0xB3000000, dp(22), 0, 0));
    info.ov.setVisibility(View.VISIBLE);
    info.ring.setVisibility(View.VISIBLE);
    info.pb.setVisibility(View.GONE);
    info.badge.setVisibility(View.GONE);
    info.ot.setMaxLines(3); info.ot.setEllipsize(TextUtils.TruncateAt.END);
    info.ot.setPadding(dp(12), dp(8), dp(12), 0);
    workTiles.add(info); workTick();
  }

  private void workTick(){
    // Removing the pending callback first keeps repeated calls from stacking several 700 ms loops.
    workUi.removeCallbacks(workRun);
    if(!resumed || workTiles.isEmpty()) return;
    float frac=Ondevice.progress(); String line=Ondevice.progressLine(); int st=Ondevice.tileState();
    // Only the text before the first ": " is kept. "Step: detail" becomes "Step". A colon at index
    // 0 leaves the line unchanged.
    int colonAt=line.indexOf(": "); if(colonAt>0) line=line.substring(0, colonAt);
    for(TileInfo i : workTiles){
      // Tile state picks the ring. State 1 sets -1. States 3 and 4 show it full. State 3 uses the
      // danger colour with "!", and state 2 shows white with "II".
      i.ring.set(st==1 ? -1f : (st==3 || st==4) ? 1f : frac);
      i.ring.look(st==3 ? Ui.col(this, R.color.bn_danger) : st==2 ? Color.WHITE : i.ring.baseColor(), st==3 ? "!" : st==2 ? "II" : null);
      i.workLine=line; HomeLayout.caption(i);
      i.ot.setText(line + "\n" + Tx.s(R.string.home_tile_details));
      i.ring.setContentDescription(null);
    }
    workUi.postDelayed(workRun, 700);
  }

  private static String touchLabel(int v){
    // Value 0 has its own label. Other values index arr_touch_mode directly, so they must fall
    // inside that array.
    return v==0 ? Tx.s(R.string.home_auto_hidden_while_a_controller) : Tx.arr(R.array.arr_touch_mode)[v];
  }
  private void touchLook(){
    LinearLayout b=new LinearLayout(this);
    b.setOrientation(LinearLayout.VERTICAL);
    TouchControls.lookRows(this, b, null);
    Ui.sheet(this, Tx.s(R.string.settings_touch_look), b)
        .setPositiveButton(Tx.s(R.string.common_done), null)
        .setOnDismissListener(d -> refresh()).show();
  }

  private void updateTick(){
    updateUi.removeCallbacks(updateRun);
    // Handles each watched status view in order of priority: shader sampling, then sampling that
    // just ended, then no job at all, then a running or paused job, and finally a finished job.
    // Views no longer in a parent are skipped.
    if(!resumed || updating.isEmpty()) return;
    boolean any=false;
    for(Map.Entry<TextView, Game> e : updating.entrySet()){
      if(e.getKey().getParent()==null) continue;
      Game g=e.getValue();
      shaderProgress.remove(e.getKey());
      Job j=Ondevice.cardJob(this, g);
      if(j==null && Ondevice.sampling(new File(g.packDir))){
        Ondevice.SampleView sv=Ondevice.sampleView(new File(g.packDir));
        state(e.getKey(), sv==null ? PrepareText.CHECKING_SHADERS() : sv.text, R.color.bn_leaf, 3);
        if(sv!=null && sv.bar>0) shaderProgress.put(e.getKey(), sv.bar/1000f);
        sampleSeen.add(e.getKey());
        continue;
      }
      if(j==null && sampleSeen.remove(e.getKey())){
        if(Pack.libraryOf(new File(g.packDir))!=null)
          Toast.makeText(this, PrepareText.SHADERS_UP_TO_DATE(), Toast.LENGTH_SHORT).show();
        any=true;
        continue;
      }
      if(j==null){
        // With no job, the idle text shows, in order: whether other work is busy, whether
        // automatic updates are off for this pack, or that an update is starting.
        String idle=Ondevice.busy(this) ? Tx.s(R.string.home_ready_shader_update_waits)
            : !Pack.deltaAutomatic(new File(g.packDir), g.titleId) ? Tx.s(R.string.home_ready_update)
            : Tx.s(R.string.home_ready_shader_update_starting);
        state(e.getKey(), idle, R.color.bn_leaf, 1);
        continue;
      }
      String state=j.state();
      long sT=j.shadersTotal();
      // A job with 250 of 1000 shaders done stores 0.25. A total of zero clears the bar.
      if(sT>0) shaderProgress.put(e.getKey(), (float)j.shadersDone()/sT); else shaderProgress.remove(e.getKey());
      if(!state.equals("done")){
        if(j.currentStep().equals("rewrite")) state(e.getKey(), state.equals("running") ? Tx.s(R.string.home_ready_updating_game_code) : Tx.s(R.string.home_ready_game_code_update_paused), R.color.bn_leaf, state.equals("running") ? 3 : 1);
        else state(e.getKey(), ShaderLibs.updatingText(Locale.getDefault(), j.shadersDone(), j.shadersTotal(), Job.etaText(j.shadersEta()), !state.equals("running")), R.color.bn_leaf, state.equals("running") ? 3 : 1);
      }else{
        String stamp=j.file.getPath()+":"+j.file.lastModified();
        if(stamp.equals(updateDone)) continue;
        updateDone=stamp; any=true;
      }
    }
    // A completed step refreshes the screen instead of polling again. Otherwise the next poll is
    // in 2000 ms.
    if(any) refresh(); else updateUi.postDelayed(updateRun, 2000);
  }

  private void updatesChanged(){
    // Updates are marked seen only while the global settings page is open, not the settings of a
    // game.
    if(settingsPage && settingsGame==null) Updater.seen(this);
    refreshUpdateDot();
    if(updateRow!=null) updateRow.value(Updater.versionText(this));
    if(channelRow!=null) channelRow.value(Updater.channelValue(Prefs.updateChannel(this)));
  }

  /**
   * On-device work is paused before the per-game page is built. The resume-time view setup runs
   * only if the activity is already resumed.
   */
  public void gameSettings(Game g){
    advancedOpen=false;
    settingsGame=g; settingsPage=false;
    Ondevice.pause(this);
    build(); if(resumed) onResumeViews();
  }
  public void gameSettingsTop(){ if(settingsGame!=null) build(); }

  public void error(String what){
    new PadFocus.Builder(this).setMessage(what).setPositiveButton(android.R.string.ok, null).show();
  }

  public void addGame(){
    // Without all-files access, a different add path is used and the picker dialog is skipped.
    if(!Environment.isExternalStorageManager()){ addWithoutAccess(); return; }
    new PadFocus.Builder(this)
        .setTitle(Tx.s(R.string.home_add_game_your_dump_is))
        .setItems(new String[]{Tx.s(R.string.home_a_folder_with_base_and), Tx.s(R.string.home_a_nup_file_or_an)}, (dlg, which) ->
            startActivityForResult(
                new Intent(which==0 ? Intent.ACTION_OPEN_DOCUMENT_TREE : Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), which==0 ? REQ_IMPORT : REQ_LOAD))
        .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
  }

  /**
   * Returns the first stored game that matches the title id, pack path or key. Otherwise it
   * creates one, named from the profile or falling back to the title id, with its pack directory
   * under app storage. It keeps the instance returned by Game.put and refreshes the home screen.
   */
  public Game cardFor(File pack, String titleId){
    List<Game> all=Game.load(this);
    List<Integer> m=GameList.matches(all, titleId, pack.getPath(),
        Game.key(pack.getPath(), titleId), Game::idOf);
    if(!m.isEmpty()) return all.get(m.get(0));
    Profile pr=Profile.of(titleId);
    Game added=new Game(titleId, pr==null ? titleId : pr.name,
        pack.getPath(), AppStorage.pack(this, titleId).getPath());
    added=Game.put(this, added);
    refresh();
    return added;
  }

  public void copied(File dst){
    Toast.makeText(this, Tx.s(R.string.home_copied_into_the_app, dst.getName()), Toast.LENGTH_LONG).show();
    gamePicked(dst);
  }
}
