/*
 * Shows a playlist in a RecyclerView and controls a bound AudioService, sending it play, pause,
 * stop, next and previous intents and mirroring its state from local broadcasts. The playlist is
 * built straight from bundled resource arrays, or, when expandable, is loaded, expanded and saved
 * by a playlist manager service whose broadcasts replace the local playlist and resync the
 * service. onStart binds the audio and cache services and registers three local receivers; onStop
 * saves an expandable playlist, unbinds both services and unregisters the receivers. Context menu
 * entries set a track as ringtone, notification or alarm sound after the write-settings and
 * storage permission steps, share it, download it to or delete it from the cache, or show its
 * metadata in a dialog that background tasks fill under a 15 second timeout. Shuffle and repeat
 * modes live in shared preferences and are copied into both the local and the service playlist.
 */
package com.altenor.zft;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio546025 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Position of this class in the activity class array. onCreate finds it by matching the
     * package prefix plus each entry against the class name, and it stays -1 when nothing matches.
     * The share actions pass it to ActivityTitles to name the screen.
     */
    int activityIndex = -1;

    // Permission request codes.
    private static final int PERMISSION_RINGTONE_REQUEST_CODE = 1;
    /**
     * Codes 1 to 3 also carry the sound type through the permission flow:
     * requestStorageThenSetSound uses the code as the permission request code, and
     * onRequestPermissionsResult maps 1, 2 and 3 back to ringtone, notification and alarm.
     */
    private static final int PERMISSION_NOTIFICATION_SOUND_REQUEST_CODE = 2;
    private static final int PERMISSION_ALARM_SOUND_REQUEST_CODE = 3;

    /**
     * Request code for the system write-settings screen. It differs from codes 1 to 3, so
     * onActivityResult can tell the return from that screen apart.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * The pending sound request: the code (1 to 3) and the playlist index, kept while a permission
     * dialog or the settings screen is open. -1 in both means nothing is pending, and every
     * accept, refuse or cancel path resets them.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestSetting = -1;

    /**
     * Dialog ids for showDialog. onCreateDialog builds each dialog, and onPrepareDialog fills it
     * or starts its work each time it is shown.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Read from the podcast preferences in onStart. The intents built in this class still pass a
     * player type of 0 literally.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private AudioService audioService;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is used once, by
     * refreshAdapter or by the service connection, whichever first has both a playlist and a
     * service, and is then reset to -1.
     */
    private int autoPlayTrack = -1;

    private static boolean enabledByDefault = true;
    /**
     * Static, so one helper serves every instance of this screen; only isParentReachable uses it.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * One Toast, created on first use by showToast. Its text is reset for each message, so quick
     * shuffle and repeat taps update a single toast.
     */
    private Toast toast = null;

    private int toolbarBackgroundColor;

    /**
     * Both colors start from a fixed literal and are replaced by applyThemeColors once the theme
     * or the toolbar swatch supplies real colors.
     */
    private int accentColor = 0xdfffffff;
    private int toolbarIconColor = 0xdfffffff;

    /**
     * Both flags are saved in the instance state. needRefreshAction decides whether
     * onCreateOptionsMenu keeps the refresh item at all.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;

    /**
     * Track info dialog state, saved in onSaveInstanceState and read back in onCreate so an open
     * dialog or a running fetch survives recreation. pendingItem is the item whose metadata is
     * being fetched; metadataTask is the running fetch, cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    MetadataLoadTask metadataTask;
    /**
     * Volatile because it is read when deciding whether a live stream needs a fresh fetch, and may
     * be touched off the main thread by fetch callbacks.
     */
    volatile String lastTrackInfoHtml;

    /**
     * The info dialog's content, inflated in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. Several
     * methods compare it with the no_track string to decide whether to overwrite it.
     */
    private String statusText;
    private MenuItem refreshMenuItem;

    /**
     * Set when showRefreshAction runs before the options menu exists, so onCreateOptionsMenu can
     * expand the refresh item once it finds it.
     */
    private boolean progressStartPending;

    private boolean serviceBound = false;
    /**
     * serviceBinding stops onStart from issuing a second bind while one is in flight. onStop
     * resets both flags after unbinding.
     */
    private boolean serviceBinding = false;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * The cache service reference is set on connect and cleared in onStop. cacheBound keeps
     * onStart from binding twice.
     */
    private AudioCacheLoader pendingLoader;

    /**
     * Menu switches, all true here. They are checked both when the context menu is built and again
     * when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Views looked up lazily. onStop drops progressSeekBar and trackTitleView, and playTrackAt
     * drops trackTitleView, so the next update finds them again in the current layout.
     */
    private SeekBar progressSeekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    private Playlist playlist;

    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Each run flips the current-time label between visible and invisible, so a paused track's
     * time blinks. startBlinking posts it after the timer's interval, and stopProgressUpdates
     * removes it and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Before the time label has been looked up there is nothing to flip, and the
            // visibility flag stays as it is.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second while playing. It reposts itself only while
     * isPlaying holds, so the loop ends on pause or stop, and updatePlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (progressSeekBar == null) {
                return;
            }

            int progress = audioService.getCurrentPosition();
            // -1 means the service has no position. ProgressBar clamps setProgress(-1) to its
            // minimum, and the label reads 0:00.
            if (progress != -1) {
                progressSeekBar.setProgress(progress);
                setCurrentTimeText(TimeFormat.format(progress));
            }
            else {
                progressSeekBar.setProgress(progress);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                progressSeekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Closes the progress dialog with a toast when a track info fetch takes too long.
     */
    private static final long TRACK_INFO_TIMEOUT_MILLISECS = 15000;
    /**
     * Posted in onPrepareDialog when a metadata fetch starts and removed by cancelTrackInfoTimeout
     * when the fetch ends, is cancelled or the activity is destroyed.
     */
    private final Runnable trackInfoTimeout = new TrackInfoErrorTask(this);

    /**
     * Builds the event name by lowercasing the type: "Audio" plus an empty string gives "audio",
     * and the result is "audio_event".
     */
    private static String analyticsEventName() {
        String activityName = "Audio" + "";
        activityName = activityName.toLowerCase();
        return activityName + "_event";
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the age limit as
     * an extra. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in
     * PlaylistManagerReceiver, and the second leads to expandPlaylist.
     */
    private void loadPlaylistFile(long maxAgeMilliSecs) {
        Intent loadIntent = new Intent("com.altenor.zft.Audio546025.PlaylistManager.action.LOAD", null, this, Audio546025_PlaylistManager.class);
        loadIntent.putExtra("com.altenor.zft.PlaylistManager.extra.FILENAME", "Audio546025_playlist.json");
        loadIntent.putExtra("com.altenor.zft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(loadIntent);
    }

    /**
     * Re-expands the playlist from the resource arrays. The intent carries only resource ids and a
     * file name, so the settings (id, modes, activity class) go to the manager through its static
     * setCurrentPlaylist slot before the service starts. The id matches the one onCreate gives the
     * resource playlist. SAVE_AFTER_EXPANDING writes the result to the JSON file, and the refresh
     * action stays expanded until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.altenor.zft.Audio546025.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio546025_PlaylistManager.class);
        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio546025/playlist_987984_850642_546025";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        Audio546025_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.altenor.zft.PlaylistManager.extra.FILES_RES_ID", R.array.Audio546025_track_files);
        intent.putExtra("com.altenor.zft.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio546025_track_titles);
        intent.putExtra("com.altenor.zft.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio546025_track_descriptions);
        intent.putExtra("com.altenor.zft.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio546025_track_types);
        intent.putExtra("com.altenor.zft.PlaylistManager.extra.FILENAME", "Audio546025_playlist.json");
        intent.putExtra("com.altenor.zft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The intent holds only the file name. The playlist goes into the manager's static
     * current-playlist slot first, and then the SAVE action starts.
     */
    private void savePlaylistToService() {
        final Intent intent = new Intent("com.altenor.zft.Audio546025.PlaylistManager.action.SAVE", null, this, Audio546025_PlaylistManager.class);
        intent.putExtra("com.altenor.zft.PlaylistManager.extra.FILENAME", "Audio546025_playlist.json");
        Audio546025_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), the player state name and
     * the current track index in the activity-private preferences. refreshAdapter reads
     * "listIndex" back to restore the scroll position. commit writes synchronously, so the values
     * are on disk before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == RecyclerView.NO_POSITION) {
                itemIndex = 0;
            }
            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, and stores
     * the mode name under REPEAT_MODE, where getRepeatMode reads it. Menu choices pass null and
     * show no toast; the indicator button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        final SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain icon in the toolbar icon color, ONE_TRACK the repeat-one icon in the
     * accent color, and ALL_TRACKS the plain icon in the accent color. The final setColorFilter
     * after the switch sets the color that remains on the icon.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        final ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView == null) {
            return;
        }
        int color;
        switch (repeatMode) {
            case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = toolbarIconColor;
                break;
            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;
            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;
            default:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                // The default branch sets its own filter and returns before the shared filter
                // below.
                return;
        }
        repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Switching to SHUFFLE reshuffles the local playlist and then the service playlist; switching
     * to SEQUENTIAL only sets the mode on both and leaves their order lists alone. The new mode is
     * stored under PLAYLIST_MODE and the indicator is updated.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffledPlaylistCopied = false;
                // The local order is copied only when the service playlist is empty or the same
                // size. For example, a local order of 5 against 5 service items is copied, but
                // against 7 items the service shuffles on its own.
                if (playlist != null && playlist.order != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || playlist.order.size() == servicePlaylist.items.size())) {
                    // Reuse the local shuffle order so both playlists play the same sequence.
                    servicePlaylist.order = new ArrayList<>(playlist.order);
                    shuffledPlaylistCopied = true;
                }
                if (!shuffledPlaylistCopied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        final SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The shared mode preferences under a fixed name. They differ from getPreferences, which holds
     * this activity's scroll position and player state.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.altenor.zft.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio546025_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // onCreate also walks this array to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * SEQUENTIAL resets the icon and tints it with the toolbar icon color. SHUFFLE keeps the
     * current drawable and only changes its tint to the accent color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleView == null) {
            return;
        }
        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = toolbarIconColor;
                break;
            case SHUFFLE:
                color = accentColor;
                break;
            default:
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Reads both modes from preferences. It runs after the service connects and after a playlist
     * is loaded or expanded, when the icons may no longer match.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * A background of -1 means no swatch color, and the controls keep their current background.
     * The icon color is passed on as it is, and -1 makes applyThemeColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
        if (backgroundColor != -1) {
            toolbarBackgroundColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarBackgroundColor);
            }
        }
        applyThemeColors(iconColor);
    }

    /**
     * With -1, the accent becomes the primary text color of the toolbar_theme attribute. If that
     * attribute does not resolve (resource id 0), the accent keeps its previous value. The
     * transport buttons, the title and the time labels take the accent color; the shuffle and
     * repeat indicators take toolbarIconColor.
     */
    private void applyThemeColors(int iconColor) {
        if (iconColor == -1) {
            int accentResid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (accentResid != 0) {
                iconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeAttributes(this, accentResid));
                accentColor = iconColor;
            }
        }
        else {
            accentColor = iconColor;
        }

        // toolbarIconColor defaults to the accent, and the secondary text color of the toolbar
        // theme replaces it when the theme resolves, with the accent passed as the fallback.
        toolbarIconColor = accentColor;
        int toolbarIconsResid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarIconsResid != 0) {
            toolbarIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeAttributes(this, toolbarIconsResid), accentColor);
        }
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView)findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(accentColor);
        }
        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(accentColor);
        }
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(accentColor);
        }
    }

    /**
     * Builds the screen in order: controls stub, buttons, list, activityIndex, restored state,
     * then playlist source. The color pass runs last because it looks up views created earlier in
     * the method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio546025_activity_title);

        // The stub is inflated before the button lookups so that findViewById can reach views from
        // the controls layout. If inflation returns nothing, the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps its own layout id instead of taking the stub's
            // id.
            stub.setInflatedId(View.NO_ID);
            final View musicControls = stub.inflate();
            if (musicControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The fixed-size hint lets RecyclerView skip relayout of the list itself when adapter
        // contents change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // For example, package "com.altenor.zft" and an entry "Audio546025" build
        // "com.altenor.zft.Audio546025", which matches this class, and activityIndex becomes that
        // entry's position.
        if (activityIndex == -1) {
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            for (int i = 0, n = activityClasses.length; i < n; i++) {
                if (className.equals(prefix + activityClasses[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }

        boolean gettingTrackInfo = false;

        // A non-null pendingItem means a metadata fetch was running when the old instance went
        // away; gettingTrackInfo then forces a fresh playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which turns autoplay off.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is already loading or expanding, no second request is made, and the
        // playlist arrives later by broadcast. Otherwise an expandable playlist is loaded from its
        // file, and a fixed playlist is built from the resource arrays and shown at once.
        if (!Audio546025_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age is 0 while track info is shown or being fetched. Otherwise it is the
                // manager's default of 24 hours, the same value onRestart passes.
                final long maxAgeMilliSecs = (showingTrackInfo || gettingTrackInfo) ? 0 : Audio546025_PlaylistManager.defaultMaxAgeMilliSecs;
                loadPlaylistFile(maxAgeMilliSecs);
            }
            else {
                final Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio546025/playlist_987984_850642_546025";
                builder.source = Playlist.Builder.Source.RESOURCES;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio546025_track_files),
                        resources.getStringArray(R.array.Audio546025_track_titles),
                        resources.getStringArray(R.array.Audio546025_track_descriptions),
                        resources.getStringArray(R.array.Audio546025_track_types));
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        }
        else {
            // On a fresh start, no saved state supplies the flags, so they come from
            // Playlist.isExpandable. A restored instance keeps the flags it saved.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio546025_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // The rotation is stored only when a default display is returned.
            lastRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * The share item is forced into the toolbar with its own icon, or removed when the share
     * action is off. The refresh item is kept only while needRefreshAction is set, and a refresh
     * started before the menu existed is expanded now through progressStartPending.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items that set handled return true directly. The rest go to the base class, and so do the
     * shuffle cases, which apply the mode but leave handled false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices apply only when a local playlist exists; otherwise the item goes
                // on to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Share text comes from the service's now-playing text, unless that is empty or the
            // no_track string, plus the item URI for web links. Without a current service track it
            // comes from the local current item. If both are empty, it names this screen. For
            // example, now-playing "T" with a web link item gives the listening_to text for "T", a
            // space and the URI.
            case R.id.share: {
                String description = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    final String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebLink()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem audioItem = playlist.getCurrentItem();
                    description = buildNowPlayingText(audioItem);
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);

                handled = true;
            }
            break;
            // The stop request goes to the service as an intent. The item counts as handled even
            // without a service.
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // The scroll position and player state are saved before the playlist is rebuilt, so
            // refreshAdapter can restore them once the expanded playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * The stored name defaults to OFF. valueOf either returns a constant or throws
     * IllegalArgumentException for an unknown name, so the fallback chain below runs only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode under PLAYLIST_MODE, defaulting to SEQUENTIAL; valueOf throws
     * for an unknown stored name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Checks the submenu entry that matches the stored modes. Any repeat mode other than ONE_TRACK
     * or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem activeShuffleItem = shuffleSubMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (activeShuffleItem != null) {
                    activeShuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeResId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem activeRepeatItem = repeatSubMenu.findItem(repeatModeResId);
                if (activeRepeatItem != null) {
                    activeRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll row. Autoplay needs both a playlist and a service. It starts only when the
     * service is stopped, or paused on a different playlist, so a track already playing is not cut
     * off. For example, AutoPlayTrack 3 with a stopped service plays index 3; with a service
     * playing, nothing starts, and the request is still cleared.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio546025.this, this, this, playlist));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position.
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            final boolean differentPlaylist = (!playlist.isSamePlaylist(audioService.getPlaylist()));
            if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if (autoPlayPending) {
            final boolean differentPlaylist = (!playlist.isSamePlaylist(audioService.getPlaylist()));
            if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
                playTrackAt(0);
            }
        }
        else {
            return;
        }
        // Reached only from an autoplay branch. The early return above leaves the flag unchanged.
        autoPlayPending = false;
    }

    /**
     * Returning from the write-settings screen. If writing is now allowed and a request is
     * pending, the flow goes on to the storage permission step; if not, the pending request is
     * dropped. The result is always passed on to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestSetting != -1) {
                    requestStorageThenSetSound(permissionRequestCode, permissionRequestSetting);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionRequestSetting = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Below API 23 there is no runtime write-settings grant to check, so writing counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records the pending request, then makes sure storage write permission is held. With a
     * rationale due, a confirm dialog comes before the system request; otherwise the system
     * request is made at once. The request code is the sound type, so onRequestPermissionsResult
     * knows which sound to set. If permission is already held, the sound is set now and the
     * pending request is cleared.
     */
    private void requestStorageThenSetSound(int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        permissionRequestSetting = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Audio546025.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    permissionRequestCode
                                );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestSetting = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestSetting = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else {
            // The ringtoneType code selects the RingtoneManager type; a code outside 1 to 3 sets
            // nothing.
            switch (ringtoneType) {
                case PERMISSION_RINGTONE_REQUEST_CODE:
                    setSoundOfTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION_SOUND_REQUEST_CODE:
                    setSoundOfTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM_SOUND_REQUEST_CODE:
                    setSoundOfTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestSetting = -1;
        }
    }

    /**
     * A first result of PERMISSION_GRANTED sets the sound for the stored index. The pending
     * request is cleared whatever the outcome, including for codes this class does not own, which
     * go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundOfTrack(permissionRequestSetting, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_NOTIFICATION_SOUND_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundOfTrack(permissionRequestSetting, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_ALARM_SOUND_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundOfTrack(permissionRequestSetting, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestSetting = -1;
    }

    /**
     * Expands the refresh item's action view. If the menu has not been built yet, the request is
     * kept in progressStartPending and replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        }
        else {
            progressStartPending = true;
        }
    }

    /**
     * Also clears any deferred request, so a later menu build does not expand the item again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play gives the service this playlist and starts the current index from position 0. Pause and
     * stop are forwarded as intents. Previous and next move the service only when it holds this
     * playlist; otherwise they move only the local selection and redraw the list, with no
     * playback. The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no local playlist, index 0 is sent.
                    final int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.altenor.zft.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.altenor.zft.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.ChangeReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int itemIndex) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), start nothing.
        if (itemIndex < 0) {
            return;
        }
        playTrackAt(itemIndex);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids encode the action and item ids carry the playlist index: 1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info, and the playback and cache actions 11 to 19.
     * onContextItemSelected reads them back the same way. The ringtone entry is offered only on
     * devices with a phone radio. An invalid index adds no entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            final AudioItem audioItem = playlist.getItem(itemIndex);
            // Without an item, the header falls back to the generic title, and the track info,
            // playback and cache entries are left out.
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneAvailable()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
            if (audioItem != null) {
                addPlaybackAndCacheItems(menu, itemIndex, audioItem);
            }
        }
    }

    /**
     * The playback actions (14 play, 15 resume, 16 pause, 17 stop, 18 rewind) for the track as the
     * service holds it, and the cache actions (11 download and play, 12 download, 13 cancel
     * download, 19 delete from cache) for a remote file that is not a live stream, each where
     * onContextItemSelected can act on it.
     */
    private void addPlaybackAndCacheItems(ContextMenu menu, int itemIndex, AudioItem audioItem) {
        // A track counts as current only when the service holds this playlist, the index is its
        // current one and the service is not stopped. Play is offered for any other track while a
        // service exists. A current track gets resume or pause by state, plus stop and rewind; in
        // any other state it gets only stop and rewind.
        final boolean current = isPlaylistActive() && playlist.isCurrentIndex(itemIndex) && !audioService.isStopped();
        if (audioService != null && !current) {
            menu.add(14, itemIndex, 0, R.string.audio_context_menu_play);
        }
        else if (current && audioService.isPaused()) {
            menu.add(15, itemIndex, 0, R.string.audio_context_menu_resume);
        }
        else if (current && audioService.isPlaying()) {
            menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
        }
        if (current) {
            menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
            menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
        }
        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
            // Without a bound cache service the status counts as NONE, so both download entries
            // appear, and onContextItemSelected then reaches the cache service through intents.
            final CacheItem.Status cacheStatus = (audioCacheService != null) ? audioCacheService.getItem(audioItem.uri).state : CacheItem.Status.NONE;
            if (cacheStatus == CacheItem.Status.QUEUED || cacheStatus == CacheItem.Status.DOWNLOADING) {
                menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
            }
            else if (audioCacheService != null && audioCacheService.isCached(audioItem.uri)) {
                menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete);
            }
            else {
                menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * Selects the index locally, then looks the item up through the adapter's playlist. Playback
     * needs both an item and a service reference. Auto-advance is switched off and the start
     * position reset before the play intent goes out. If the service is not bound, it is bound
     * with the same intent and the UI update waits for onServiceConnected.
     */
    private void playTrackAt(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null && adapter.playlist != null) {
            audioItem = adapter.playlist.getItem(itemIndex);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoAdvance(false);
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.altenor.zft.extra.TRACK_INDEX", itemIndex);
            startService(playIntent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * True only when both exist and isSamePlaylist treats the service's playlist as this one. Most
     * controls use this to decide between driving the service and acting locally.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The item id is the playlist index and the group id is the action, as set in
     * onCreateItemContextMenu. Items with id -1 belong to the base class. Each sound action first
     * checks write-settings access: without it, the settings screen opens and onActivityResult
     * resumes at the storage step, which leads to setSoundOfTrack.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int playlistIndex = item.getItemId();
        if (playlistIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: { // ringtone
                if (!ringtoneMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStorageThenSetSound(PERMISSION_RINGTONE_REQUEST_CODE, playlistIndex);
                }
                else {
                    requestWriteSettingsThenSetSound(PERMISSION_RINGTONE_REQUEST_CODE, playlistIndex);
                }
            }
            break;
            case 2: { // notification sound
                if (!notificationMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStorageThenSetSound(PERMISSION_NOTIFICATION_SOUND_REQUEST_CODE, playlistIndex);
                }
                else {
                    requestWriteSettingsThenSetSound(PERMISSION_NOTIFICATION_SOUND_REQUEST_CODE, playlistIndex);
                }
            }
            break;
            case 3: { // alarm sound
                if (!alarmMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStorageThenSetSound(PERMISSION_ALARM_SOUND_REQUEST_CODE, playlistIndex);
                }
                else {
                    requestWriteSettingsThenSetSound(PERMISSION_ALARM_SOUND_REQUEST_CODE, playlistIndex);
                }
            }
            break;
            case 4: { // share
                if (!shareMenuEnabled) {
                    break;
                }
                Intent shareIntent = null;
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null) {
                        String description = buildNowPlayingText(audioItem);
                        if (description.length() == 0) {
                            description = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;
            // Only records the item and opens the progress dialog; onPrepareDialog starts the
            // fetch and its timeout.
            case 6: { // track info
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
            }
            break;
            // Builds a play intent for AudioService, carrying index, playlist id, manager prefix,
            // title and a pending intent to reload the playlist file, and hands it to the cache
            // service with the download. Each PendingIntent gets a fresh request code from
            // RequestCodes.next(), because extras do not take part in PendingIntent matching and
            // an equal intent with the same code would reuse an older one.
            case 11: { // download and play
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(playlistIndex);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        final int requestCode = RequestCodes.next();
                        final Playlist contextPlaylist = playlist;
                        final String trackTitle = audioItem.title;
                        final Intent serviceIntent = new Intent("com.altenor.zft.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.altenor.zft.extra.TRACK_INDEX", playlistIndex);
                        serviceIntent.putExtra("com.altenor.zft.extra.PLAYER_TYPE", 0);
                        if (contextPlaylist != null) {
                            serviceIntent.putExtra("com.altenor.zft.extra.PLAYLIST_ID", contextPlaylist.id);
                        }
                        serviceIntent.putExtra("com.altenor.zft.extra.PLAYLIST_MANAGER_PREFIX", Audio546025_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            serviceIntent.putExtra("com.altenor.zft.extra.TITLE", trackTitle);
                        }

                        final Intent loadIntent = Audio546025_PlaylistManager.createLoadIntent(this, "Audio546025_playlist.json");
                        serviceIntent.putExtra("com.altenor.zft.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent playIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playIntent);
                            }
                            else {
                                final Intent cacheIntent = new Intent("com.altenor.zft.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.altenor.zft.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.altenor.zft.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.altenor.zft.extra.AUTOPLAY_INTENT", playIntent);
                                startService(cacheIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
            case 12: { // download
                if ((playlist != null)) {
                    final AudioItem audioItem = playlist.getItem(playlistIndex);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        }
                        else {
                            // Plain download through an intent, with AUTOPLAY false, when the
                            // cache service is not bound.
                            final Intent cacheIntent = new Intent("com.altenor.zft.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.altenor.zft.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.altenor.zft.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
            }
            break;
            // Acts only with a bound cache service and a non-empty URI whose record is queued or
            // downloading. The cancel goes to FileDownloader from the cache service's context,
            // with the current time and the cache file name.
            case 13: { // cancel download
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null) {
                        final AudioCacheService cacheService = audioCacheService;
                        final String fromUri = audioItem.uri;
                        if (cacheService.cacheMap != null && fromUri != null && fromUri.length() > 0) {
                            final CacheItem.Status cacheState = cacheService.cacheMap.getState(fromUri);
                            if (cacheState == CacheItem.Status.QUEUED || cacheState == CacheItem.Status.DOWNLOADING) {
                                final Intent cancelIntent = new Intent("com.altenor.zft.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.altenor.zft.extra.FROM_URI", fromUri);
                                cancelIntent.putExtra("com.altenor.zft.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.altenor.zft.extra.AUDIO_CACHE_FILENAME", cacheService.currentFileName);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
            }
            break;
            // Resume takes the same path as play; playTrackAt sets the start position to 0 before
            // sending the play intent.
            case 14:
            case 15: {
                playTrackAt(playlistIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;
            case 16: { // pause
                // Pause and stop apply only when the service holds this playlist and the index is
                // its current track, which is when the menu offers them.
                if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex))) {
                    audioService.startPosition = 0;
                    audioService.setAutoAdvance(false);
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;
            case 17: { // stop
                if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex))) {
                    audioService.startPosition = 0;
                    audioService.setAutoAdvance(false);
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;
            // For the current track, the service seeks to 0 and the stored progress is reset; for
            // any other track, only the stored progress is reset, which needs the cache service.
            // The list redraws only when something changed.
            case 18: { // rewind
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoAdvance(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemKey(playlistIndex), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemKey(playlistIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            case 19: { // delete from cache
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                        }
                        else {
                            final Intent deleteIntent = new Intent("com.altenor.zft.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.altenor.zft.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
            }
            break;
            // Unknown groups go to the base class. Every listed group returns true, even when its
            // checks stopped it from acting.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, not a live stream,
     * and a phone radio for a ringtone. It then starts SetRingtoneService with the item, the
     * playlist folder and the RingtoneManager type. An invalid index leaves the item null and ends
     * with the could-not-get-item toast.
     */
    private void setSoundOfTrack(int index, int type) {
        final String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                audioItem = playlist.getItem(index);
            }
        }
        else {
            Toast.makeText(Audio546025.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem != null) {
            if (audioItem.type.isLiveStream()) {
                Toast.makeText(Audio546025.this, getString(R.string.unable_to_set_live_stream, soundTypeLabel(type)), Toast.LENGTH_LONG).show();
                return;
            }
            if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
            serviceIntent.putExtra("com.altenor.zft.SetRingtoneService.AUDIO_ITEM", audioItem);
            serviceIntent.putExtra("com.altenor.zft.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            serviceIntent.putExtra("com.altenor.zft.SetRingtoneService.RINGTONE_TYPE", type);
            startService(serviceIntent);
        }
        else {
            Toast.makeText(Audio546025.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    private boolean isPhoneAvailable() {
        final TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // False only when a TelephonyManager reports PHONE_TYPE_NONE; a missing manager counts as
        // a phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Turns a RingtoneManager type into the label used in error toasts. Any other type throws. Its
     * only caller, setSoundOfTrack, receives one of the three types.
     */
    private String soundTypeLabel(int type) {
        int resId = R.string.ringtone;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private boolean cachedFileExists(String fileName) {
        // False without a cache service or with an empty name; otherwise it checks for the file at
        // the path the cache service builds.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Binds the audio service with a START intent, unless a bind is bound or in flight, binds the
     * cache service, and registers the three receivers with LocalBroadcastManager, so only
     * broadcasts from inside this app arrive. updatePlaybackUi runs with whatever service
     * reference is present, and runs again from onServiceConnected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                final Intent startIntent = new Intent("com.altenor.zft.audio.action.START", null, this, AudioService.class);
                startIntent.putExtra("com.altenor.zft.extra.PLAYER_TYPE", 0);
                bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (!cacheBound) {
            bindService(new Intent("com.altenor.zft.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.altenor.zft.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.altenor.zft.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.altenor.zft.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.altenor.zft.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.altenor.zft.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.altenor.zft.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.altenor.zft.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.altenor.zft.Audio546025.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.altenor.zft.Audio546025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.altenor.zft.Audio546025.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.altenor.zft.Audio546025.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.altenor.zft.Audio546025.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * For an expandable playlist, the manager's last status decides: EXPANDED rebuilds through
     * expandPlaylist, SAVED reloads the file with the default age, and any other status changes
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            final PlaylistStatus status = Audio546025_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(Audio546025_PlaylistManager.defaultMaxAgeMilliSecs);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and drops cached views.
     * audioService is kept until onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio546025_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToService();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;

        progressSeekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here stores the scroll row and player state whenever the screen leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Cancels the metadata fetch and removes the timeout, so no result or timeout callback arrives
     * once the activity is gone.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        cancelTrackInfoTimeout();
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is read from the view only while
     * the info dialog is showing; otherwise the last stored offset is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text survives to the saved
        // state and to later comparisons.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the seek bar up if needed and resets the bar and the time label to 0:00.
     */
    private void resetProgress() {
        if (progressSeekBar == null) {
            progressSeekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (progressSeekBar != null) {
            progressSeekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The info dialog gets a fresh inflated view on each build. Its OK button and cancel both
     * clear showingTrackInfo, so a later save does not reopen it. Cancelling the progress dialog
     * removes the timeout, cancels any running fetch and removes the dialog, so the next
     * showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelTrackInfoTimeout();
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The info dialog shows the title, or track_has_no_title, and for artist, album, year, stream
     * status and description it shows the heading, divider and text when the value is non-empty,
     * and hides all three when it is empty.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleString = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleString != null) {
                    titleString.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistString = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistString != null) {
                        artistString.setText(trackInfoArtist);
                        artistString.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistString != null) artistString.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumString = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumString != null) {
                        albumString.setText(trackInfoAlbum);
                        albumString.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumString != null) albumString.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearString = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearString != null) {
                        yearString.setText(trackInfoYear);
                        yearString.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearString != null) yearString.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastString = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastString != null) {
                        shoutcastString.setText(trackInfoShoutcast);
                        shoutcastString.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastString != null) shoutcastString.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionString = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionString != null) {
                        descriptionString.setText(trackInfoDescription);
                        descriptionString.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the current pass, once the
                            // description text has been laid out, and restores the saved offset.
                            // The offset is restored only when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionString != null) descriptionString.setVisibility(View.GONE);
                }
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            // Chooses the fetch by item type. A live stream is fetched only when isNewTrackInfo
            // allows it; otherwise the dialog opens at once with empty stream info. Assets are
            // opened under the playlist folder, and other items go to FileMetadataTask. With no
            // pending item, the progress dialog is removed through the handler.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                // Every fetch ends by this timeout unless a result comes first.
                cancelTrackInfoTimeout();
                handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLISECS);
                if (audioItem.type.isLiveStream()) {
                    if (isNewTrackInfo(audioItem.uri)) {
                        pendingItem = audioItem;
                        final StreamMetadataTask streamTask = new StreamMetadataTask(new TrackInfoStreamCallback(this, audioItem));
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfoDialog(audioItem, StreamInfo.empty());
                    }
                } else {
                    pendingItem = audioItem;
                    final TrackInfoLoadCallback callback = new TrackInfoLoadCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        final AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        metadataTask = assetTask;
                        try {
                            String assetPath = audioItem.uri;
                            String folderName = playlist.folder;
                            // For example, folder "audio" and URI "a.mp3" open "audio/a.mp3"; a
                            // null or empty folder leaves the URI as it is.
                            if (folderName != null && !"".equals(folderName)) {
                                assetPath = folderName + "/" + assetPath;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // A missing asset still leads to the info dialog, with its title and
                            // description, after the progress dialog is removed on the handler.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallbackTask(this, audioItem));
                            }
                        }
                    } else {
                        final FileMetadataTask fileTask = new FileMetadataTask(callback);
                        metadataTask = fileTask;
                        fileTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                });
            }
        }
    }

    /**
     * Builds the share text. With title T, album A, artist R and year Y it gives "T (A, R, Y)";
     * with only R and Y, "T (R, Y)"; with none of them, just "T". Web links add a space and the
     * URI. With no title, the URI alone is used. The result is always passed through the
     * listening_to format string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                boolean hasAlbum = (audioItem.album != null && audioItem.album.length() > 0);
                boolean hasArtist = (audioItem.artist != null && audioItem.artist.length() > 0);
                boolean hasYear = (audioItem.year != null && audioItem.year.length() > 0);
                trackTitle = audioItem.title;
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += audioItem.album;
                        if (hasArtist) {
                            trackTitle += ", " + audioItem.artist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + audioItem.year;
                        }
                    } else if (hasArtist) {
                        trackTitle += audioItem.artist;
                        if (hasYear) {
                            trackTitle += ", " + audioItem.year;
                        }
                    } else if (hasYear) {
                        trackTitle += audioItem.year;
                    }
                    trackTitle += ")";
                }

                if (audioItem.isWebLink()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                trackTitle = audioItem.uri;
            }
        }
        trackTitle = getString(R.string.listening_to, trackTitle);
        return trackTitle;
    }

    /**
     * Records the pending request and asks the user first. OK opens the system write-settings
     * screen for this package under WRITE_SETTINGS_REQUEST_CODE, and onActivityResult continues
     * from there. Cancel or dismiss drops the request.
     */
    private void requestWriteSettingsThenSetSound(final int ringtoneType, final int trackIndex) {
        permissionRequestCode = ringtoneType;
        permissionRequestSetting = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.altenor.zft"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionRequestSetting = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestSetting = -1;
            }
        });
    }

    /**
     * Both buttons call the same listener, so the listener's switch on the button value decides
     * between accepting and refusing.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener);
        // Cancel button shares the click listener.
        alert.setNegativeButton(android.R.string.cancel, clickListener);
        alert.setOnCancelListener(cancelListener).create().show();
    }

    private void showToast(String message) {
        // Empty or null messages show nothing; setRepeatMode and setShuffleMode also check before
        // calling.
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Removes the blink callback and leaves the time label visible. It does nothing until the
     * label has been looked up. progressRunnable is not removed here; it ends when playback stops
     * playing.
     */
    private void stopProgressUpdates() {
        if (blinkTimer != null && currentTimeView != null) {
            final BlinkTimer timer = blinkTimer;
            timer.handler.removeCallbacks(timer.runnable);
            timer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The running flag keeps a second call from posting a second blink callback.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            final BlinkTimer timer = blinkTimer;
            if (!timer.running) {
                timer.handler.postDelayed(timer.runnable, timer.interval);
                timer.running = true;
            }
        }
    }

    /**
     * Finds the seek bar again on each call. When the service plays this playlist, the bar is
     * enabled, its maximum and the labels come from the service, and polling restarts if playing.
     * The title is replaced only when the title view is unbound or the status is empty or
     * no_track, so error or metadata text stays. Otherwise every control resets to "no track" and
     * the list redraws.
     */
    private void updatePlaybackUi() {
        progressSeekBar = (SeekBar)findViewById(R.id.seekbar);
        if (progressSeekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                progressSeekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    progressSeekBar.setMax(audioService.getDuration());
                    // Keeps an error or now-playing text already in the title slot.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        progressSeekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    } else {
                        progressSeekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int total = audioService.getDuration();
                    // A duration of -1 means it is unknown, and the total label reads 0:00.
                    if (total != -1) {
                        setTotalTimeText(TimeFormat.format(total));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressSeekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    progressSeekBar.setProgress(0);
                }
                progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. The polling loop's setProgress calls arrive with
                        // fromUser false, so they never feed back into seekTo.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                progressSeekBar.setEnabled(false);
                progressSeekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopProgressUpdates();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The pause button shows only while playing and while the service holds this playlist;
     * otherwise play shows. Exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its selection. When the local and
     * service playlists differ in any compared field, the service's current item is located in the
     * new playlist: the service's own index is kept if it still points at the playing item;
     * otherwise the items are searched by equals, then by URI ignoring case. If the service holds
     * a playlist that isSamePlaylist rejects, nothing changes.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                final Playlist localPlaylist = playlist;
                boolean identicalPlaylists = true;
                if (localPlaylist != servicePlaylist) {
                    // Same settings and entries, but distinct objects.
                    if (localPlaylist != null) {
                        if (!ObjectUtils.areEqual(servicePlaylist.title, localPlaylist.title)
                                || !ObjectUtils.areEqual(servicePlaylist.id, localPlaylist.id)
                                || !ObjectUtils.areEqual(servicePlaylist.description, localPlaylist.description)
                                || !ObjectUtils.areEqual(servicePlaylist.folder, localPlaylist.folder)
                                || !ObjectUtils.areEqual(servicePlaylist.shuffleMode, localPlaylist.shuffleMode)
                                || !ObjectUtils.areEqual(servicePlaylist.currentIndex, localPlaylist.currentIndex)
                                || !ObjectUtils.areEqual(servicePlaylist.repeatMode, localPlaylist.repeatMode)
                                || !ObjectUtils.areEqual(servicePlaylist.timestamp, localPlaylist.timestamp)
                                || !ObjectUtils.areEqual(servicePlaylist.items, localPlaylist.items)
                                || !ObjectUtils.areEqual(servicePlaylist.order, localPlaylist.order)) {
                            identicalPlaylists = false;
                        }
                    }
                    else {
                        identicalPlaylists = false;
                    }
                }
                if (!identicalPlaylists) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track that the service is playing selected in the new playlist.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        final AudioItem playingItem = audioService.getCurrentItem();
                        newIndex = -1;
                        if (playingItem != null) {
                            if (newPlaylist.items != null) {
                                for (int i = 0, n = newPlaylist.items.size(); i < n; i++) {
                                    if (playingItem.equals(newPlaylist.items.get(i))) {
                                        newIndex = i;
                                        break;
                                    }
                                }
                            }
                            // For example, a playing URI "A.MP3" finds an item whose URI is
                            // "a.mp3" when equals found no match.
                            if (newIndex == -1) {
                                final String playingUri = playingItem.uri;
                                if (newPlaylist.items != null && playingUri != null) {
                                    for (int i = 0, n = newPlaylist.items.size(); i < n; i++) {
                                        if (playingUri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            newIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The index is applied only when valid, so -1 from a failed search leaves the
                    // new playlist's selection as it is.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new playlist takes the service's current player state before it replaces the
                // service's playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Takes the service from the binder and refreshes the UI; if this playlist is paused
            // in the service, the time label starts blinking.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds this playlist, that object becomes the local one,
                // so both sides share one playlist. A null or empty service playlist is replaced
                // by the local one. A non-empty playlist from another screen stays in the service
                // unchanged.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoAdvance(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoAdvance(false);
                }
                // Autoplay runs here too, so a launch request is handled whichever of the playlist
                // and the service arrives last.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Moves the cache service to the shared cache file. With no cache map, the file is
            // selected directly. With a map but no current file, it is selected with the true
            // flag. With a different current file, that file is saved first and then the shared
            // file is selected.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;

            // Switch the cache service to the shared cache file.
            final AudioCacheService cacheService = audioCacheService;
            final String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
                if (cacheService.cacheMap != null) {
                    if (!cacheFilename.equals(cacheService.currentFileName)) {
                        if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
                            cacheService.selectFile(cacheFilename, true);
                        }
                        else {
                            cacheService.requestSave(cacheService.currentFileName);
                            cacheService.selectFile(cacheFilename, false);
                        }
                    }
                }
                else {
                    cacheService.selectFile(cacheFilename, false);
                }
            }

            // Merge this activity's own cache file into the shared one.
            final String activityCacheFilename = "Audio546025_cache.dat";
            // This screen's own cache file is merged into the shared one and deleted, but only if
            // it exists and is not already the current file.
            if (activityCacheFilename.length() > 0 && !AudioCacheService.isNotFound(audioCacheService, activityCacheFilename)
                    && !activityCacheFilename.equals(audioCacheService.currentFileName)) {
                final Intent mergeIntent = new Intent(audioCacheService, AudioCacheLoader.class);
                mergeIntent.putExtra("com.altenor.zft.extra.FILENAME", activityCacheFilename);
                mergeIntent.putExtra("com.altenor.zft.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(mergeIntent);
            }

            // Puts the cache records in line with the files and with playback.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio546025.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cache reference itself is not cleared here; onStop clears it.
            pendingLoader = null;
        }
    };

    /**
     * Background pass that brings cache records in line with the files on storage and with
     * playback. It returns true when the list should redraw, and onPostExecute redraws it unless
     * the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio546025 activity;

        @Override
        protected Object doInBackground(Object[] unused) {
            boolean refreshAdapter = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                final String storageState = android.os.Environment.getExternalStorageState();
                // Read-only storage still counts as available. When storage is unmounted, every
                // downloaded item is treated as missing and loses its cached flag.
                final boolean storageAvailable = (android.os.Environment.MEDIA_MOUNTED.equals(storageState) || android.os.Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState));
                final boolean allowStreaming = ConnectivityUtils.isOnline(activity);
                if (activity.audioService != null) {
                    final boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    if (playlistActive) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        // For an inactive playlist a placeholder item stands in; isCurrent is only
                        // acted on together with playlistActive.
                        currentItem = AudioItem.empty();
                    }
                    final int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String fromUri = audioItem.uri;
                            boolean isCurrent = false;
                            if (currentItem != null && audioItem.uri != null && currentItem.uri != null) {
                                String audioItemUri = AudioItem.normalizeUri(audioItem.uri);
                                String currentItemUri = AudioItem.normalizeUri(currentItem.uri);
                                isCurrent = audioItemUri.equalsIgnoreCase(currentItemUri);
                            }
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                // A downloaded record whose file is gone is unmarked. A record in
                                // state DOWNLOADED but not flagged is flagged if its file exists,
                                // or else reset to NONE.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = storageAvailable && activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setCached(fromUri, false);
                                        refreshAdapter = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = storageAvailable && activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setCached(fromUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.Status.NONE);
                                    }
                                    refreshAdapter = true;
                                }
                                final CacheItem.Status cacheItemState = cacheItem.state;
                                // Queued items resume downloading only while online. PLAYING or
                                // STREAMING records for any track the service is not playing from
                                // this playlist become STOPPED.
                                if (allowStreaming && cacheItemState == CacheItem.Status.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if (cacheItemState == CacheItem.Status.PLAYING || cacheItemState == CacheItem.Status.STREAMING) {
                                    if (!playlistActive || !isCurrent) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.Status.STOPPED);
                                        refreshAdapter = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playlistActive && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.Status.PLAYING);
                                    }
                                    refreshAdapter = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.Status.PAUSED);
                                    refreshAdapter = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the file checks run; playback states are left
                    // untouched.
                    final int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String fromUri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = storageAvailable && activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setCached(fromUri, false);
                                        refreshAdapter = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = storageAvailable && activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setCached(fromUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.Status.NONE);
                                    }
                                    refreshAdapter = true;
                                }
                            }
                        }
                    }
                }
            }
            return refreshAdapter;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns the Boolean redraw flag.
            Boolean refreshAdapter = (Boolean)result;
            if (!isCancelled()) {
                if (refreshAdapter && activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. A state change updates the
     * buttons, time and blinking for Preparing, Playing, Paused or Stopped, then redraws the list.
     * A missing or unknown state name makes valueOf throw.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.altenor.zft.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.altenor.zft.extra.STATE");
                intent.getIntExtra("com.altenor.zft.extra.PLAYER_TYPE", 0);
                AudioService.State playerState = AudioService.State.valueOf(state);
                switch (playerState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressUpdates();
                        if (progressSeekBar != null) {
                            progressSeekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopProgressUpdates();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopProgressUpdates();
                        // On stop, the title is blanked unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.altenor.zft.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            if ("com.altenor.zft.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressSeekBar != null) {
                    // The seek position extra defaults to 0 when absent.
                    final int currentSeekPosition = intent.getIntExtra("com.altenor.zft.extra.SEEK_POSITION", 0);
                    progressSeekBar.setProgress(currentSeekPosition);
                    setCurrentTimeText(TimeFormat.format(currentSeekPosition));
                }
                return;
            }
            if ("com.altenor.zft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String nowPlayingText = intent.getStringExtra("com.altenor.zft.extra.NOW_PLAYING_TEXT");
                String newStatusText = nowPlayingText;
                // An empty or null text shows no_track. A non-empty text that arrives while the
                // service is stopped and the title shows something other than no_track blanks the
                // title instead.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newStatusText = "";
                    }
                }
                else {
                    newStatusText = getString(R.string.no_track);
                }
                setTrackTitle(newStatusText);
                return;
            }
            if ("com.altenor.zft.broadcast.ERROR".equals(action)) {
                final String errorText = intent.getStringExtra("com.altenor.zft.extra.ERROR_MESSAGE");
                // The error message takes the title slot; a null message changes nothing.
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
                return;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.altenor.zft.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.altenor.zft.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED take the manager's current playlist,
     * reapply the stored modes, sync the service and refresh the list and icons. LOADED also saves
     * the playlist and refreshes playback; EXPANDED also ends the refresh action. NOT_LOADED
     * starts an expansion, and an ERROR with ERROR_EXPANDING ends the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.altenor.zft.Audio546025.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean servicePlaylistInUse = true;
                // Checked before the playlist is replaced, so the comparison uses the old
                // playlist. A missing service counts as not in use, and a service with no playlist
                // counts as in use.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    servicePlaylistInUse = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio546025_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes win over those the loaded playlist carries, so the user's
                    // latest choice survives a reload.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    savePlaylistToService();
                    if (servicePlaylistInUse) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.altenor.zft.Audio546025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.altenor.zft.Audio546025.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlaylistInUse = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    servicePlaylistInUse = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio546025_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (servicePlaylistInUse) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.altenor.zft.Audio546025.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.altenor.zft.Audio546025.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.altenor.zft.PlaylistManager.extra.STATUS");
                PlaylistStatus playlistStatus = null;
                if (status != null) {
                    // valueOf throws for a status name that PlaylistStatus does not define.
                    playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    private boolean isNewTrackInfo(String uri) {
        // False for a null URI, which sends a live stream straight to the dialog with empty stream
        // info.
        return uri != null && !uri.equals(lastTrackInfoHtml);
    }

    /**
     * With real stream info, the title becomes the item title, two line breaks and the song title
     * (the item title alone when the song title is empty), and the status text lists online or
     * offline (non-zero streamStatus means online), listeners, peak, maximum and bitrate on
     * separate lines. Artist, album and year are cleared; the description comes from the item.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        String shoutcastStatus;
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? audioItem.title + separator + separator + streamInfo.getSongTitle() : audioItem.title;
            shoutcastStatus = new StringBuilder().append(getString(streamInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator).append(getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)).append(separator).append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)).append(separator).append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners)).append(separator).append(getString(R.string.metadata_bitrate, streamInfo.bitrate)).toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastStatus = "";
        }
        trackInfoShoutcast = shoutcastStatus;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the fetch state and timeout at once, then removes the progress dialog and shows the
     * filled info dialog through the handler. The handler was created with the activity on the
     * main thread, so the dialog work runs there even when a background callback calls this
     * method.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final StreamInfo streamInfo) {
        metadataTask = null;
        pendingItem = null;
        cancelTrackInfoTimeout();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    fillTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                }
            });
        }
    }

    /**
     * Removes the pending track info timeout; called wherever a fetch ends.
     */
    void cancelTrackInfoTimeout() {
        handler.removeCallbacks(trackInfoTimeout);
    }

    /**
     * New track info starts at the top of the dialog.
     */
    void prepareTrackInfoDialog() {
        // A zero offset makes the next onPrepareDialog scroll the description to the top.
        trackInfoScrollY = 0;
    }

    /**
     * An info dialog that is already open goes before a new one shows.
     */
    void dismissActiveTrackInfoAlertDialog() {
        removeDialog(TRACK_INFO_DIALOG_ID);
    }
}
