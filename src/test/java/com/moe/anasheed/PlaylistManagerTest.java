/*
 * Runs each of five playlist-manager builds as a parameterised case, sending intents to the
 * build's service through Host. Broadcasts come back through a local receiver and are checked in
 * order. The manager class is found by name, and its static helpers are reached by reflection.
 * Some static methods have different names in different builds, so each lookup accepts any of
 * several names. setUp clears the static current playlist and registers the receiver; each test
 * then delivers intents and checks broadcasts, status and the current playlist.
 */
package com.moe.anasheed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The five playlist managers, driven by their intents as Android delivers them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share one prefix across builds, unlike action names, which carry the build (see
     * prefix).
     */
    private static final String EXTRA = "com.moe.anasheed.PlaylistManager.extra.";
    private static final String[] EVENTS = { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" };

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> builds() {
        return Arrays.asList(new Object[][] {
                { "Audioplayer_1604220082_fa8a75d6e8" },
                { "Audioplayer_1604223868_617659dc46" },
                { "Audioplayer_1604224638_72cb5d42c7" },
                { "Audioplayer_1604227146_8ad5f4ed2c" },
                { "Audioplayer_1604227747_053f91d399" },
        });
    }

    private final String build;
    private final Host host = new Host();
    private final List<Intent> broadcasts = new ArrayList<>();
    private ContextWrapper context;
    private Class<?> manager;

    public PlaylistManagerTest(String build) {
        this.build = build;
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        manager = Class.forName("com.moe.anasheed." + build + "_PlaylistManager");
        setCurrent(null);
        IntentFilter filter = new IntentFilter();
        for (String event : EVENTS) {
            filter.addAction(prefix() + "broadcast." + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Broadcasts reach this receiver when Host idles the main looper, so after a waited
        // delivery the list holds everything that delivery sent.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void expandSavesAndTheSavedFileLoadsTheSameTracksAndFields() throws Exception {
        Playlist original = new Playlist.PlaylistExpander("id", "title").build();
        // Quotes, a comma and a newline test how fields are quoted when the playlist is saved as
        // CSV and read back.
        String tricky = "Say \"hi\", then\nbye";
        String[] fields = new String[original.fields().length];
        Arrays.fill(fields, tricky);
        original.setFields(Arrays.asList(fields));
        setCurrent(original);

        // SAVE_AFTER_EXPANDING makes a single delivery both expand and save, so two events are
        // expected.
        host.deliver(expandIntent("list.csv"), true);
        assertEvents("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = current();
        // The expanded playlist is the very object placed in AudioService's static field, not a
        // copy.
        assertSame(expanded, AudioService.playlist);
        assertEquals("[Track 1|track1.mp3|The first track|audio/mpeg, Track 2|track2.mp3|The second track|audio/mpeg]",
                describe(expanded.tracks));
        assertEquals(tricky, expanded.title);

        // With the static cleared, the tracks can only come from list.csv.
        setCurrent(null);
        host.deliver(loadIntent("list.csv"), true);
        assertEvents("PLAYLIST_LOADED");
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = current();
        assertEquals(describe(expanded.tracks), describe(loaded.tracks));
        // Fields that were null before saving come back as empty strings, so the expected text
        // swaps Arrays.toString's "null" for "".
        assertEquals(Arrays.toString(expanded.fields()).replace("null", ""), Arrays.toString(loaded.fields()));
    }

    @Test
    public void staleMissingAndMalformedFilesAreNotLoaded() throws Exception {
        setCurrent(new Playlist.PlaylistExpander("id", "title").expand(new String[] { "a.mp3" }, new String[] { "A" },
                new String[] { "" }, new String[] { "audio/mpeg" }).build());
        host.deliver(action("SAVE").putExtra(EXTRA + "FILENAME", "old.csv"), true);
        assertEvents("PLAYLIST_SAVED");
        // The 5 ms sleep makes the file older than the 1 ms MAX_AGE_MILLISECS given to the next
        // load.
        Thread.sleep(5);

        host.deliver(loadIntent("old.csv").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L), true);
        assertNotLoaded(PlaylistStatus.STALE);

        host.deliver(loadIntent("missing.csv"), true);
        assertNotLoaded(PlaylistStatus.NOT_FOUND);

        // MODE_PRIVATE replaces any earlier content, so the file holds only the bad row.
        write("bad.csv", "not,a,playlist\n", false);
        host.deliver(loadIntent("bad.csv"), true);
        assertNotLoaded(PlaylistStatus.ERROR_LOADING);

        // Appending keeps old.csv's valid rows and adds one bad row. No max age is passed, so this
        // load fails only because of that row.
        write("old.csv", "not a track\n", true);
        host.deliver(loadIntent("old.csv"), true);
        assertNotLoaded(PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void aLoadAndAnExpandAfterCancelAreCancelled() throws Exception {
        // CANCEL comes first; the load and the expand after it are each expected to end in ERROR
        // with a cancelled status.
        host.deliver(action("CANCEL"), true);
        host.deliver(loadIntent("list.csv"), true);
        // The status extra on the first broadcast names the reason before assertEvents clears the
        // list.
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEvents("ERROR");
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());

        setCurrent(new Playlist.PlaylistExpander("id", "title").build());
        host.deliver(expandIntent("list.csv"), true);
        assertEvents("ERROR");
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void expandAndSaveWithoutAPlaylistFail() throws Exception {
        // No current playlist is set here, so both expand and save have nothing to work on.
        host.deliver(expandIntent("list.csv"), true);
        assertEvents("ERROR");
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());

        broadcasts.clear();
        host.deliver(action("SAVE").putExtra(EXTRA + "FILENAME", "list.csv"), true);
        assertEvents("ERROR");
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    private String prefix() {
        return "com.moe.anasheed." + build + ".PlaylistManager.";
    }

    /**
     * An explicit component with no data URI, so Host can find the service class from the intent
     * alone.
     */
    private Intent action(String name) {
        return new Intent(prefix() + "action." + name, null, context, manager);
    }

    private Intent expandIntent(String filename) {
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * The intent comes from the manager's own static factory, so its action and extras are
     * whatever the build uses.
     */
    private Intent loadIntent(String filename) throws Exception {
        return (Intent) staticMethod("createLoadIntent").invoke(null, context, filename);
    }

    private Playlist current() throws Exception {
        return (Playlist) staticMethod("getCurrentPlaylist", "getLoadedPlaylist").invoke(null);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        staticMethod("setCurrentPlaylist", "setLoadedPlaylist").invoke(null, playlist);
    }

    private PlaylistStatus status() throws Exception {
        return (PlaylistStatus) staticMethod("readStatus", "loadStatus").invoke(null, context);
    }

    /**
     * Returns the first declared method with any of the names; setAccessible lets private statics
     * be called. With overloads, whichever getDeclaredMethods lists first is used.
     */
    private Method staticMethod(String... names) {
        for (Method method : manager.getDeclaredMethods()) {
            if (Arrays.asList(names).contains(method.getName())) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new AssertionError("no " + Arrays.toString(names));
    }

    /**
     * Strips the build's broadcast prefix so only event names are compared in order. It then
     * clears the list, so each check covers only broadcasts since the last one.
     */
    private void assertEvents(String... events) {
        List<String> actual = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actual.add(intent.getAction().substring((prefix() + "broadcast.").length()));
        }
        assertEquals(Arrays.asList(events), actual);
        broadcasts.clear();
    }

    private void assertNotLoaded(PlaylistStatus status) {
        assertEquals(status.name(), broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEvents("PLAYLIST_NOT_LOADED");
    }

    private void write(String filename, String text, boolean append) throws Exception {
        // MODE_APPEND adds to the file, while MODE_PRIVATE truncates it first.
        try (FileOutputStream out = context.openFileOutput(filename, append ? Context.MODE_APPEND : Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /**
     * Joins title, location, description and type with "|", for example "Track 1|track1.mp3|The
     * first track|audio/mpeg".
     */
    private static String describe(List<AudioItem> tracks) {
        List<String> items = new ArrayList<>();
        for (AudioItem track : tracks) {
            items.add(track.title + "|" + track.location + "|" + track.description + "|" + track.type);
        }
        return items.toString();
    }
}
