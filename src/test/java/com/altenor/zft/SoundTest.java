/*
 * Robolectric tests of setting a track as the ringtone, notification or alarm sound from a row's
 * context menu. A request can pass through the write-settings screen, a storage rationale dialog
 * and a storage permission request before the file is copied to external storage, registered and
 * made the default, with one RINGTONE_SET intent recorded into set per success. answer() and
 * permission() drive those steps as a user and the system would, and pending() reads the
 * activity's permissionRequestCode, -1 when no request is waiting. sound() and sounds() read the
 * result back through RingtoneManager and MediaStore.
 */
package com.altenor.zft;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {

  private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
  /**
   * Android's dialog button constants are negative (BUTTON_POSITIVE is -1, BUTTON_NEGATIVE -2), so
   * 0 cannot clash with a button.
   */
  private static final int CANCEL = 0;
  /**
   * The menu entries in request-code order: ringtone 1, notification 2, alarm 3.
   */
  private static final String[] TITLES = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};

  private StandInServer server;
  private Audio546025 activity;
  private List<Intent> set;

  @Before
  public void setUp() throws Exception {
    AndroidSystem.newProcess();
    server = new StandInServer();
    activity = AndroidSystem.launch().get();
    // Collects one intent per successful set, so its size counts the sounds that were set.
    set = AndroidSystem.record("com.altenor.zft.SetRingtoneService.RINGTONE_SET");
  }

  @After
  public void tearDown() {
    AndroidSystem.shutDown();
    server.close();
  }

  private void ask(final int row, final String title) {
    AndroidSystem.choose(AndroidSystem.longPress(AndroidSystem.row(activity, row)), title);
  }

  private void allowWriteSettings(final boolean allowed) {
    // MODE_ERRORED stands for a user who has not given write-settings access.
    shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
        Process.myUid(), activity.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  private void dialog(final String message) {
    assertEquals(message, ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
  }

  /** Presses the last dialog's button, or cancels it with CANCEL. */
  private void answer(final int which) {
    final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    if (which == CANCEL) {
      // Cancelling takes the dialog's cancel path, which differs from pressing its negative
      // button.
      dialog.cancel();
    }
    else {
      dialog.getButton(which).performClick();
    }
    AndroidSystem.settle();
  }

  /** Answers the last permission request as the system does, through the activity's dispatch. */
  private void permission(final int result) {
    final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    if (result == PackageManager.PERMISSION_GRANTED) {
      // Grant only on success, so the activity's own permission check afterwards agrees with the
      // result it is handed.
      shadowOf(activity).grantPermissions(request.requestedPermissions);
    }
    // This is the route Activity uses to turn a permission result into onRequestPermissionsResult;
    // only the first permission gets a result.
    shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
        new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
            request.requestedPermissions).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
    AndroidSystem.settle();
  }

  private int pending() {
    return ReflectionHelpers.<Integer>getField(activity, "permissionRequestCode");
  }

  /** The default sound of the type: its title, which kinds it is registered as, then "|" and its file. */
  private String sound(final int type) {
    final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
    // No default set yields null, which sounds() prints as "null".
    if (uri == null) {
      return null;
    }
    try (Cursor c = activity.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA,
        MediaStore.MediaColumns.TITLE, MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
        MediaStore.Audio.Media.IS_ALARM}, null, null, null)) {
      c.moveToFirst();
      // Columns follow the projection: title, then the three flags as digits, then "|" and the
      // path, for example "Intro 100|<path>" for a ringtone.
      return c.getString(1) + " " + c.getInt(2) + c.getInt(3) + c.getInt(4) + "|" + c.getString(0);
    }
  }

  /** The three default sounds, without their files. */
  private String sounds() {
    // The regex drops each "|" and the path up to the next space, so "Intro 100|<path>" becomes
    // "Intro 100"; paths must contain no spaces.
    return (sound(RingtoneManager.TYPE_RINGTONE) + " " + sound(RingtoneManager.TYPE_NOTIFICATION) + " "
        + sound(RingtoneManager.TYPE_ALARM)).replaceAll("\\|\\S*", "");
  }

  @Test
  public void eachSoundOfTheAssetAndAnEpisodeIsCopiedRegisteredAndMadeTheDefault() throws Exception {
    shadowOf(activity).grantPermissions(STORAGE);
    final int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    final String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
    final String[] flags = {"100", "010", "001"};
    // Row index, expected title and the source file whose bytes the copy must match.
    final String[][] tracks = {{"0", "Intro", "src/main/assets/intro.wav"}, {"2", "Episode 1: A", "stubs/server/episode1.wav"}};
    for (final String[] track : tracks) {
      for (int i = 0; i < 3; i++) {
        ask(Integer.parseInt(track[0]), TITLES[i]);
        final String[] sound = sound(types[i]).split("\\|");
        assertEquals(track[1] + " " + flags[i], sound[0]);
        final File file = new File(sound[1]);
        // Each type is copied into its own standard folder under external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), folders[i]), file.getParentFile());
        assertArrayEquals(Files.readAllBytes(Paths.get(track[2])), Files.readAllBytes(file.toPath()));
      }
    }
    // Two tracks times three types gives six sets.
    assertEquals(6, set.size());
  }

  @Test
  public void withoutWriteSettingsAccessTheSettingsScreenThenTheStorageRationaleComeFirst() {
    allowWriteSettings(false);
    shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
    ask(2, "Set as notification sound");
    dialog("Setting a sound needs the permission to change system settings.");
    answer(DialogInterface.BUTTON_POSITIVE);
    final Intent settings = shadowOf(activity).peekNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    // The settings screen is opened for this package only.
    assertEquals("package:com.altenor.zft", settings.getDataString());

    allowWriteSettings(true);
    // Even a cancelled result continues the request once access is on, now to the storage
    // rationale.
    shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
    dialog("Setting a sound needs the permission to save files.");
    answer(DialogInterface.BUTTON_POSITIVE);
    assertEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    permission(PackageManager.PERMISSION_GRANTED);
    assertEquals(1, set.size());
    // Only the notification default is set, with flags 010.
    assertEquals("null Episode 1: A 010 null", sounds());
  }

  @Test
  public void decliningOrCancellingAnyStepSetsNothingAndDropsTheRequest() {
    allowWriteSettings(false);
    // Declining or cancelling the write-settings dialog drops the request.
    for (final int which : new int[] {DialogInterface.BUTTON_NEGATIVE, CANCEL}) {
      ask(0, "Set as alarm sound");
      answer(which);
      assertEquals(-1, pending());
    }
    ask(0, "Set as alarm sound");
    answer(DialogInterface.BUTTON_POSITIVE);
    // Returning from the settings screen with access still off drops it as well.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
    assertEquals(-1, pending());

    allowWriteSettings(true);
    shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
    for (final int which : new int[] {DialogInterface.BUTTON_NEGATIVE, CANCEL}) {
      ask(0, "Set as alarm sound");
      answer(which);
      assertEquals(-1, pending());
    }
    // Declining the rationale never reaches a permission request.
    assertNull(shadowOf(activity).getLastRequestedPermission());
    ask(0, "Set as alarm sound");
    answer(DialogInterface.BUTTON_POSITIVE);
    // A denied permission drops the request and sets no sound.
    permission(PackageManager.PERMISSION_DENIED);
    assertEquals(-1, pending());
    assertEquals("null null null", sounds());
    assertEquals(0, set.size());
  }

  @Test
  public void noStorageALiveStreamOrARingtoneWithoutAPhoneEachShowTheirToast() {
    ask(0, "Set as ringtone");
    // No phone type is set only after the request began, so the check that gives the toast runs
    // when the permission result arrives.
    shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    permission(PackageManager.PERMISSION_GRANTED);
    assertEquals("A device without a phone has no ringtone", ShadowToast.getTextOfLatestToast());

    ask(1, "Set as notification sound");
    // Row 1 is the live stream, refused before any permission step.
    assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());

    // With storage unmounted the request ends at once with its toast.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    ask(2, "Set as alarm sound");
    assertEquals("Unable to set the alarm sound: there is no external storage", ShadowToast.getTextOfLatestToast());
    assertEquals("null null null", sounds());
    assertEquals(0, set.size());
  }

  @Test
  public void thePermissionResultCodesMapToTheirSoundTypes() {
    // Expected results after each step; defaults accumulate, so the third shows all three types.
    final String[] sounds = {"Intro 100 null null", "Intro 100 Intro 010 null", "Intro 100 Intro 010 Intro 001"};
    for (int i = 0; i < 3; i++) {
      // Denying again each time makes every ask issue a fresh request.
      shadowOf(activity).denyPermissions(STORAGE);
      ask(0, TITLES[i]);
      assertEquals(i + 1, shadowOf(activity).getLastRequestedPermission().requestCode);
      permission(PackageManager.PERMISSION_GRANTED);
      assertEquals(sounds[i], sounds());
    }
    // A result for another code sets nothing and drops the pending request.
    shadowOf(activity).denyPermissions(STORAGE);
    ask(0, "Set as ringtone");
    // 50 is not one of the codes 1 to 3.
    activity.onRequestPermissionsResult(50, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
    AndroidSystem.settle();
    assertEquals(-1, pending());
    // Only the three sets from the loop, none from code 50.
    assertEquals(3, set.size());
  }

}
