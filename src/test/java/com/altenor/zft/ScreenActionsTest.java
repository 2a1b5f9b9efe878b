/*
 * Robolectric tests of the player screen's actions: shuffle and repeat indicators, menu checks,
 * sharing, a row's context menu, rotation, theme colours and the now-playing text. setUp launches
 * one activity per test with the server running, and click() and select() settle after acting so
 * each assertion sees the state after queued work has run. Modes are checked three ways at once:
 * the toast, the string in the "com.altenor.zft.AudioActivity" preferences and the indicator tint
 * or menu check. checked() prepares the menu before reading it so check states follow the current
 * modes.
 */
package com.altenor.zft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScreenActionsTest {

  /**
   * Tint of an indicator whose mode is on, and of controls drawn in the toolbar colour.
   */
  private static final int WHITE = 0xFFFFFFFF;
  /**
   * Tint of an indicator whose mode is off.
   */
  private static final int GREY = 0xFF8FA3BA;

  private StandInServer server;
  /**
   * Kept so a test can recreate or destroy the same activity it launched.
   */
  private ActivityController<Audio546025> controller;
  private Audio546025 activity;

  @Before
  public void setUp() throws Exception {
    AndroidSystem.newProcess();
    server = new StandInServer();
    controller = AndroidSystem.launch();
    activity = controller.get();
  }

  @After
  public void tearDown() {
    AndroidSystem.shutDown();
    server.close();
  }

  private View row(final int index) {
    return AndroidSystem.row(activity, index);
  }

  private void click(final int id) {
    activity.findViewById(id).performClick();
    AndroidSystem.settle();
  }

  private Menu menu() {
    return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
  }

  private void select(final int id) {
    activity.onOptionsItemSelected(menu().findItem(id));
    AndroidSystem.settle();
  }

  private boolean checked(final int id) {
    // Menu check states are only updated here, so reading isChecked() without this call could see
    // stale states.
    activity.onPrepareOptionsMenu(menu());
    return menu().findItem(id).isChecked();
  }

  private String preference(final String key) {
    return activity.getSharedPreferences("com.altenor.zft.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
  }

  private PorterDuffColorFilter tint(final int id) {
    // The cast fails with ClassCastException if the view has no PorterDuffColorFilter.
    return (PorterDuffColorFilter) ((ImageView) activity.findViewById(id)).getColorFilter();
  }

  private String sharedText() {
    // getNextStartedActivity removes the intent from Robolectric's queue, so each call reads the
    // next share in order.
    final Intent share = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    return share.getStringExtra(Intent.EXTRA_TEXT);
  }

  @Test
  public void shuffleToggles() {
    // Each click flips the mode: off to on here, then back to off below; menu items set it
    // directly as well.
    click(R.id.indicator_shuffle);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    assertEquals("SHUFFLE", preference("PLAYLIST_MODE"));
    assertEquals(new PorterDuffColorFilter(WHITE, PorterDuff.Mode.SRC_IN), tint(R.id.indicator_shuffle));
    assertTrue(checked(R.id.shuffle_mode_on));

    click(R.id.indicator_shuffle);
    assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    assertEquals(new PorterDuffColorFilter(GREY, PorterDuff.Mode.SRC_IN), tint(R.id.indicator_shuffle));

    select(R.id.shuffle_mode_on);
    assertEquals("SHUFFLE", preference("PLAYLIST_MODE"));
    assertTrue(checked(R.id.shuffle_mode_on));
    select(R.id.shuffle_mode_off);
    assertTrue(checked(R.id.shuffle_mode_off));
  }

  @Test
  public void repeatCyclesAndSurvivesANewStart() {
    // Clicks cycle repeat off, one track, all tracks, off; one-track repeat switches the drawable,
    // while all-tracks and off differ by tint.
    click(R.id.indicator_repeat);
    assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
    assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    assertTrue(checked(R.id.repeat_mode_single));
    click(R.id.indicator_repeat);
    assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
    assertEquals(new PorterDuffColorFilter(WHITE, PorterDuff.Mode.SRC_IN), tint(R.id.indicator_repeat));
    click(R.id.indicator_repeat);
    assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    assertEquals(new PorterDuffColorFilter(GREY, PorterDuff.Mode.SRC_IN), tint(R.id.indicator_repeat));

    select(R.id.repeat_mode_all);
    assertTrue(checked(R.id.repeat_mode_all));
    // Same teardown as a normal app end, without settling, then a fresh process to show the mode
    // was persisted.
    controller.pause().stop().destroy();
    AndroidSystem.shutDown();
    AndroidSystem.newProcess();
    activity = AndroidSystem.launch().get();
    assertTrue(checked(R.id.repeat_mode_all));
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, Audio546025_PlaylistManager.getCurrentPlaylist().repeatMode);
  }

  @Test
  public void shareSendsThePlayingTheSelectedOrTheScreensTitle() {
    select(R.id.share);
    // With nothing played or selected, the screen's own title is shared.
    assertEquals("Listening to Audio", sharedText());

    row(0).performClick();
    AndroidSystem.settle();
    select(R.id.share);
    // Intro comes from the app's assets, so only its title is shared, with no URL.
    assertEquals("Listening to Intro", sharedText());

    row(2).performClick();
    AndroidSystem.settle();
    select(R.id.stop);
    select(R.id.share);
    // After stop, the last selected track is still shared, with its URL.
    assertEquals("Listening to Episode 1: A http://localhost:8765/episode1.wav", sharedText());

    AndroidSystem.choose(AndroidSystem.longPress(row(1)), "Share");
    // Share from a row's context menu names that row, not the playing track.
    assertEquals("Listening to Live radio http://localhost:8765/live.wav", sharedText());
  }

  @Test
  public void goToCurrentTrackShowsItsToast() {
    select(R.id.goto_current_track);
    assertEquals("No current track", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aRowsContextMenuOffersWhatCanActOnIt() {
    // A track that is not playing offers Play and the download actions; the dialog is dismissed
    // before the next long-press opens another.
    assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share",
        "Play", "Download and play", "Download"), AndroidSystem.items(AndroidSystem.longPress(row(2))));
    ShadowDialog.getLatestDialog().dismiss();

    // Once a row plays, its menu offers Pause, Stop and Rewind instead, and after Pause it offers
    // Resume.
    AndroidSystem.choose(AndroidSystem.longPress(row(1)), "Play");
    assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share",
        "Pause", "Stop", "Rewind"), AndroidSystem.items(AndroidSystem.longPress(row(1))));
    AndroidSystem.choose((AlertDialog) ShadowDialog.getLatestDialog(), "Pause");
    assertEquals(AudioService.State.Paused, AndroidSystem.service(AudioService.class).getState());
    assertTrue(AndroidSystem.items(AndroidSystem.longPress(row(1))).contains("Resume"));
    ShadowDialog.getLatestDialog().dismiss();

    // With no phone type, the ringtone entry is dropped from the menu.
    shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    assertFalse(AndroidSystem.items(AndroidSystem.longPress(row(0))).contains("Set as ringtone"));
  }

  @Test
  public void aRotationKeepsTheStatusTheTrackInfoAndTheRefreshProgress() throws Exception {
    row(0).performClick();
    AndroidSystem.settle();
    AndroidSystem.choose(AndroidSystem.longPress(row(0)), "Track info");
    assertEquals("Intro", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());

    // recreate() stands for a rotation: the title and the open track-info dialog, with its
    // description, must survive it.
    activity = controller.recreate().get();
    AndroidSystem.settle();
    assertEquals("Intro", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    assertEquals("Intro", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    assertEquals("A short tone from the app's assets",
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description_text)).getText().toString());

    // Holding the feed keeps the refresh running across the recreate; the loop waits up to 500
    // times 10 ms for the new activity to show its progress.
    server.hold("/feed.xml");
    activity.onOptionsItemSelected(menu().findItem(R.id.refresh));
    activity = controller.recreate().get();
    for (int i = 0; i < 500 && !menu().findItem(R.id.refresh).isActionViewExpanded(); i++) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(10);
    }
    assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
    // Releasing the held answer lets the refresh finish, which collapses the progress view.
    server.release();
    AndroidSystem.settle();
    assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
  }

  @Test
  public void theToolbarAndControlsTakeTheThemesColours() {
    final int primary = ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor();
    // The toolbar's primary colour; the controls bar must use the same colour.
    assertEquals(0xFF1E3A5F, primary);
    assertEquals(primary, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
    assertEquals(WHITE, ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor());
    assertEquals(new PorterDuffColorFilter(WHITE, PorterDuff.Mode.SRC_IN), tint(R.id.play));
    assertEquals(new PorterDuffColorFilter(GREY, PorterDuff.Mode.SRC_IN), tint(R.id.indicator_shuffle));
  }

  @Test
  public void theNowPlayingTextNamesWhatTheTrackHas() {
    final AudioItem item = new AudioItem("http://h/t.wav", "T", null, TrackType.FILE);
    // Each row is album, artist, year and the expected part; present values follow the title in
    // parentheses, joined by ", " in that order, for example album A and year Y give "T (A, Y)".
    final String[][] mixes = {
        {null, null, null, "T"}, {"A", null, null, "T (A)"}, {null, "R", null, "T (R)"}, {null, null, "Y", "T (Y)"},
        {"A", "R", null, "T (A, R)"}, {"A", null, "Y", "T (A, Y)"}, {null, "R", "Y", "T (R, Y)"}, {"A", "R", "Y", "T (A, R, Y)"}};
    for (final String[] mix : mixes) {
      item.album = mix[0];
      item.artist = mix[1];
      item.year = mix[2];
      // Called by reflection; the text always ends with a space and the track URL.
      assertEquals("Listening to " + mix[3] + " http://h/t.wav", ReflectionHelpers.callInstanceMethod(activity, "buildNowPlayingText",
          ReflectionHelpers.ClassParameter.from(AudioItem.class, item)));
    }
    item.title = "";
    // An empty title leaves a single space between "Listening to" and the URL.
    assertEquals("Listening to http://h/t.wav", ReflectionHelpers.callInstanceMethod(activity, "buildNowPlayingText",
        ReflectionHelpers.ClassParameter.from(AudioItem.class, item)));
  }

}
