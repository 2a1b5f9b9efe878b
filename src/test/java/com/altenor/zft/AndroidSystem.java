/*
 * The fake system keeps its state in static maps that every Context shadow shares. services holds
 * one controller per service class in creation order; lastStartIds holds the newest start id of
 * each service still started; connections records which service each client is bound to; binders
 * holds the one binder a service returned. Start and bind requests are posted to the main looper,
 * so nothing happens until that looper runs, usually through settle(). Call newProcess() before
 * launching anything and shutDown() afterwards, because the maps outlive each test.
 */
package com.altenor.zft;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper that plays the Android system's part for the app's services, which Robolectric
 * only records, and the device's part for media. As the shadow of every Context (named in
 * robolectric.properties) it creates the real service for a started or bound intent, one instance
 * per class, delivers onStartCommand and the binder on the main thread, and destroys a service
 * that has stopped and has no clients. AsyncTasks run when settle() is called. The device has
 * its external storage mounted, and every media source is known to its player, with the length
 * given to setMedia or DEFAULT_DURATION.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class AndroidSystem extends ShadowContextImpl {

  /**
   * Length in milliseconds for any media source that setMedia has not named; 60000 shows as
   * "1:00".
   */
  static final int DEFAULT_DURATION = 60000;

  private static final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
  /**
   * A service is listed only while a start is outstanding, and its value is compared with the ids
   * it passes to stopSelf.
   */
  private static final Map<Service, Integer> lastStartIds = new HashMap<>();
  private static final Map<ServiceConnection, Service> connections = new HashMap<>();
  private static final Map<Service, IBinder> binders = new HashMap<>();
  /**
   * Keyed by DataSource, so setMedia and the player must turn a source string into the same key.
   */
  private static final Map<DataSource, ShadowMediaPlayer.MediaInfo> media = new HashMap<>();
  private static PausedExecutorService backgroundTasks;
  private static MediaPlayer lastPlayer;
  /**
   * One counter for all services, so ids grow across classes: starting A and then B gives A id 1
   * and B id 2.
   */
  private static int startIds;

  /**
   * A new process: no services, no app state in static fields, no known media lengths.
   */
  static void newProcess() {
    services.clear();
    lastStartIds.clear();
    connections.clear();
    binders.clear();
    media.clear();
    startIds = 0;
    // A fresh paused executor for each process, so tasks queued in an earlier test cannot run in
    // this one.
    backgroundTasks = new PausedExecutorService();
    ShadowPausedAsyncTask.overrideExecutor(backgroundTasks);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    lastPlayer = null;
    // Each player the app creates replaces lastPlayer, so player() returns the newest one.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = player);
    // An asset's file descriptor is known to the player as "asset".
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    // Media with no entry prepares at once and lasts DEFAULT_DURATION.
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      final ShadowMediaPlayer.MediaInfo info = media.get(source);
      return (info != null) ? info : new ShadowMediaPlayer.MediaInfo(DEFAULT_DURATION, 0);
    });
    // Each named static field must exist, or newProcess throws; renaming one in the app breaks
    // every test that calls this.
    clearStatic(AudioCacheService.class, "cacheRegistry");
    clearStatic(Audio546025_PlaylistManager.class, "currentPlaylist");
    clearStatic(AudioService.class, "running");
    clearStatic(AudioService.class, "pendingRequest");
    // Dropping the LocalBroadcastManager instance also drops every receiver that record()
    // registered earlier.
    clearStatic(LocalBroadcastManager.class, "mInstance");
  }

  private static void clearStatic(final Class<?> owner, final String name) {
    try {
      final Field field = owner.getDeclaredField(name);
      field.setAccessible(true);
      // Sets the static field to null; a primitive field would throw IllegalArgumentException,
      // which is not caught here.
      field.set(null, null);
    }
    catch (final ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  static void setMedia(final String source, final int duration, final int preparationDelay) {
    // Records the duration and preparation delay, both in milliseconds, for every player that
    // loads this source later.
    media.put(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(duration, preparationDelay));
  }

  /**
   * The player that the app made last.
   */
  static MediaPlayer player() {
    return lastPlayer;
  }

  /**
   * Collects the app's local broadcasts of the given actions from now on.
   */
  static List<Intent> record(final String... actions) {
    // The list fills as broadcasts arrive, so read it after settle(); the receiver stays
    // registered until the next newProcess.
    final List<Intent> received = new ArrayList<>();
    final IntentFilter filter = new IntentFilter();
    for (final String action : actions) {
      filter.addAction(action);
    }
    // The app's replies carry CATEGORY_DEFAULT, and a filter without that category would not match
    // them.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(final Context context, final Intent intent) {
        received.add(intent);
      }
    }, filter);
    return received;
  }

  /**
   * Long-presses the view and returns the context menu that shows.
   */
  static AlertDialog longPress(final View view) {
    view.performLongClick();
    // Runs the work that the long click posted before the latest dialog is read.
    ShadowLooper.idleMainLooper();
    // Returns whichever dialog showed last, which may be an older one if the long press opened
    // none.
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  /**
   * The titles of a context menu's items.
   */
  static List<String> items(final AlertDialog menu) {
    final List<String> titles = new ArrayList<>();
    // Titles are the adapter items' toString values, in list order.
    for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
      titles.add(menu.getListView().getAdapter().getItem(i).toString());
    }
    return titles;
  }

  /**
   * Chooses the item with this title in a context menu.
   */
  static void choose(final AlertDialog menu, final String title) {
    choose(menu, title, true);
  }

  /**
   * Chooses the item; with settle false only the main thread's due work runs.
   */
  static void choose(final AlertDialog menu, final String title, final boolean settle) {
    // The item is clicked by its position in items(menu).
    shadowOf(menu).clickOnItem(items(menu).indexOf(title));
    if (settle) {
      settle();
    }
    else {
      ShadowLooper.idleMainLooper();
    }
  }

  /**
   * The row of the screen's list at the index, with the screen laid out.
   */
  static View row(final Activity activity, final int index) {
    layOut(activity);
    // Laying out first makes the RecyclerView bind its rows; a row off screen has no view holder,
    // and the call then throws NullPointerException.
    return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
  }

  /**
   * Lays the screen out on a 720 by 1280 display, as a frame does.
   */
  static void layOut(final Activity activity) {
    final View screen = activity.getWindow().getDecorView();
    // Exactly 720 by 1280 pixels, the same size as the picture AppStart draws.
    screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
    screen.layout(0, 0, 720, 1280);
  }

  /**
   * Launches the screen as Android does (created, started, resumed, shown) and lets its
   * services and background work run.
   */
  static ActivityController<Audio546025> launch() {
    final ActivityController<Audio546025> controller = Robolectric.buildActivity(Audio546025.class).setup();
    // The activity's service starts and binds are posted, so they happen only here.
    settle();
    return controller;
  }

  /**
   * Runs what is due on the main thread, the services' worker threads and the AsyncTasks, until
   * nothing is left.
   */
  static void settle() {
    // At most 1000 rounds, so an app that keeps posting work fails with an exception instead of
    // hanging.
    for (int round = 0; round < 1000; round++) {
      // Checked before idling, so work that runs in this round counts as activity.
      boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
      ShadowLooper.idleMainLooper();
      // Copied because idling may create or quit loopers; loopers whose thread has ended are
      // skipped.
      for (final Looper looper : new ArrayList<>(ShadowLooper.getAllLoopers())) {
        if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
          try {
            shadowOf(looper).idle();
          }
          catch (final IllegalStateException e) {
            // the looper quit meanwhile
          }
        }
      }
      // Finished tasks may post their results to the main looper, and the next round handles them.
      busy |= backgroundTasks.runAll() > 0;
      // A destroyed service counts as activity, since its onDestroy may post work or broadcast.
      busy |= stopFinishedServices();
      // Returns only after a round in which nothing ran and nothing new waits on the main looper.
      if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) {
        return;
      }
    }
    throw new IllegalStateException("The app does not settle");
  }

  /**
   * Lets time pass on the main thread, then settles.
   */
  static void advance(final long milliSecs) {
    // Tasks that fall due on the main looper run as the clock moves; the other loopers and the
    // background tasks catch up in settle.
    ShadowLooper.idleMainLooper(milliSecs, java.util.concurrent.TimeUnit.MILLISECONDS);
    settle();
  }

  /**
   * The running instance of a service, or null.
   */
  static <T extends Service> T service(final Class<T> serviceClass) {
    final ServiceController<? extends Service> controller = services.get(serviceClass);
    // Null when the class was never created or has been destroyed.
    return (controller != null) ? serviceClass.cast(controller.get()) : null;
  }

  private static Service instance(final ComponentName component) {
    try {
      // Only explicit intents work: the class comes from the component's class name, and an intent
      // without a component fails.
      final Class<? extends Service> serviceClass =
          Class.forName(component.getClassName()).asSubclass(Service.class);
      ServiceController<? extends Service> controller = services.get(serviceClass);
      if (controller == null) {
        // Registered first: creating a service runs the main thread's queue, which may start it.
        controller = Robolectric.buildService(serviceClass);
        services.put(serviceClass, controller);
        controller.create();
      }
      return controller.get();
    }
    catch (final ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  private static final Handler mainHandler() {
    return new Handler(Looper.getMainLooper());
  }

  @Implementation
  @Override
  protected ComponentName startService(final Intent intent) {
    // Posted, so the caller returns before the service exists or gets the start.
    mainHandler().post(() -> {
      final Service service = instance(intent.getComponent());
      // Ids start at 1 after newProcess, and a newer id replaces the older one, so only a stop
      // with at least the newest id ends the service.
      final int startId = ++startIds;
      lastStartIds.put(service, startId);
      service.onStartCommand(intent, 0, startId);
    });
    return intent.getComponent();
  }

  @Implementation
  @Override
  protected ComponentName startForegroundService(final Intent intent) {
    // No foreground rules are checked; it is a plain start.
    return startService(intent);
  }

  @Implementation
  @Override
  protected boolean bindService(final Intent intent, final ServiceConnection connection, final int flags) {
    mainHandler().post(() -> {
      final Service service = instance(intent.getComponent());
      // onBind runs once per service; later clients get the same binder, even when their intent
      // differs.
      IBinder binder = binders.get(service);
      if (binder == null) {
        binder = service.onBind(intent);
        binders.put(service, binder);
      }
      connections.put(connection, service);
      connection.onServiceConnected(intent.getComponent(), binder);
    });
    // Returns true at once; the connection hears of the service only when the main looper runs.
    return true;
  }

  @Implementation
  @Override
  protected void unbindService(final ServiceConnection connection) {
    // Runs at once, not posted; a connection that was never bound, or is already unbound, changes
    // nothing.
    final Service service = connections.remove(connection);
    if (service != null && !connections.containsValue(service)) {
      service.onUnbind(new Intent());
      binders.remove(service);
      // A service that is still started outlives its last client; stopFinishedServices ends it
      // later.
      if (!lastStartIds.containsKey(service)) {
        destroy(service);
      }
    }
  }

  /**
   * A started service that stopped itself for its last start and has no clients ends. (Start ids
   * rise across all services, and an IntentService stops itself for each start it has handled.)
   */
  private static boolean stopFinishedServices() {
    boolean stopped = false;
    for (final Service service : new ArrayList<>(lastStartIds.keySet())) {
      final ShadowService shadow = shadowOf(service);
      final int lastStartId = lastStartIds.get(service);
      // Either stop call with an id at or above the newest start ends it: after starts 3 and 5,
      // stopSelf(3) keeps the service and stopSelf(5) ends it.
      if (shadow.getStopSelfId() >= lastStartId || shadow.getStopSelfResultId() >= lastStartId) {
        // The start is forgotten even while clients remain, so the last unbind will destroy the
        // service.
        lastStartIds.remove(service);
        if (!connections.containsValue(service)) {
          destroy(service);
          stopped = true;
        }
      }
    }
    return stopped;
  }

  private static void destroy(final Service service) {
    // Clears the start and the binder, so no later unbind or settle round acts on a destroyed
    // service.
    lastStartIds.remove(service);
    binders.remove(service);
    // Copied because the map changes inside the loop.
    for (final ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
      if (controller.get() == service) {
        // Unregistered first: a start that destroying lets run goes to a new instance.
        services.values().remove(controller);
        controller.destroy();
      }
    }
  }

  /**
   * The process ends: every service is destroyed.
   */
  static void shutDown() {
    // Destroys services in creation order, since services is a LinkedHashMap, without checking for
    // clients or starts.
    for (final ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
      controller.destroy();
    }
    services.clear();
    // Also resets the AsyncTask shadow that newProcess set up.
    ShadowPausedAsyncTask.reset();
  }

  /**
   * Removing a managed dialog dismisses it, as Android does; Robolectric only forgets it.
   */
  @Implements(Activity.class)
  public static class ActivityDialogs extends ShadowActivity {

    @Implementation
    @Override
    protected void removeDialog(final int id) {
      // getDialogById is null for an id that never showed, so the dialog is then only forgotten.
      final Dialog dialog = getDialogById(id);
      if (dialog != null) {
        dialog.dismiss();
      }
      super.removeDialog(id);
    }

  }

}
