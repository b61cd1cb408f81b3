/*
 * Listens for text edits and, after each completed edit, asks MainActivity to redraw its overlay
 * from six views captured at construction. The watcher holds those views and the activity itself,
 * so it has no state of its own beyond those references. The redraw is queued on the container
 * view rather than done inside the callback, so it runs later on that view's thread.
 */
package dev.daltavik.android;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Only afterTextChanged does work; the other two callbacks are deliberately empty.
 */
class MainActivityOverlayWatcher implements TextWatcher {
  final FrameLayout container;
  final TextView overlayText;
  final ProgressRing badge;
  final TextView status;
  final LinearLayout overlay;
  final ProgressBar progressBar;
  final MainActivity activity;

  public MainActivityOverlayWatcher(
      MainActivity mainActivity,
      FrameLayout frameLayout,
      LinearLayout linearLayout,
      TextView textView,
      ProgressBar progressBar,
      ProgressRing progressRing,
      TextView textView2) {
    this.activity = mainActivity;
    this.container = frameLayout;
    this.overlay = linearLayout;
    this.overlayText = textView;
    this.progressBar = progressBar;
    this.badge = progressRing;
    this.status = textView2;
  }

  /**
   * Every edit queues its own refresh, so a burst of changes queues several overlay calls in order
   * rather than one.
   */
  @Override // android.text.TextWatcher
  public void afterTextChanged(Editable editable) {
    // The fields are read into locals that the posted lambda captures, so the queued call uses the
    // same six views.
    FrameLayout frameLayout = this.container;
    LinearLayout linearLayout = this.overlay;
    TextView textView = this.overlayText;
    ProgressBar progressBar = this.progressBar;
    ProgressRing progressRing = this.badge;
    TextView textView2 = this.status;
    // Refresh the overlay on the UI thread once the text has settled.
    frameLayout.post(
        () -> activity.overlay(linearLayout, textView, progressBar, progressRing, textView2));
  }

  /**
   * Left empty: intermediate edit states never trigger a refresh.
   */
  @Override // android.text.TextWatcher
  public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

  /**
   * Also empty, for the same reason as beforeTextChanged.
   */
  @Override // android.text.TextWatcher
  public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}
}
