/*
 * Runs each of four player screens as a parameterised case, started through Robolectric like a
 * launched activity, with Host running the playlist-manager services they start. setUp resolves
 * the screen class by name and clears the matching manager's static current playlist. Each test
 * then drives the screen's track list. One test covers the first start building and saving the
 * playlist and a later start only loading it. Another covers taps going through ShadowMediaPlayer,
 * and the last covers long presses reading an ID3v1 tag into dialog 2.
 */
package com.moe.anasheed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The four player screens, started as the launcher starts them, with the services that they start
 * run by the host.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * The titles the screens are expected to show for the two tracks, in list order.
     */
    private static final List<String> TITLES = Arrays.asList("Track 1", "Track 2");

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                { "Audioplayer_1604223868_617659dc46" },
                { "Audioplayer_1604224638_72cb5d42c7" },
                { "Audioplayer_1604227146_8ad5f4ed2c" },
                { "Audioplayer_1604227747_053f91d399" },
        });
    }

    private final String name;
    private final Host host = new Host();
    /**
     * Resolved in setUp from name, so a name that is not a PlayerActivity subclass fails there
     * with ClassCastException.
     */
    private Class<? extends PlayerActivity> screenClass;

    public PlayerScreenTest(String name) {
        this.name = name;
    }

    @Before
    public void setUp() throws Exception {
        screenClass = Class.forName("com.moe.anasheed." + name).asSubclass(PlayerActivity.class);
        // The manager keeps its playlist in a static, so it is cleared to stop a playlist from one
        // test reaching the next.
        setManagerPlaylist(null);
    }

    @Test
    public void theFirstStartBuildsAndSavesThePlaylistAndTheNextLoadsIt() throws Exception {
        ActivityController<? extends PlayerActivity> first = Robolectric.buildActivity(screenClass).setup();
        // A first start sees LOAD and then EXPAND, and the expansion leaves name.csv in the files
        // directory, which the next assertion checks.
        assertEquals(Arrays.asList(prefix() + "action.LOAD", prefix() + "action.EXPAND"), host.runStartedServices());
        assertEquals(TITLES, Host.shownTitles(first.get()));
        assertTrue(new File(first.get().getFilesDir(), name + ".csv").exists());
        first.destroy();

        // Clearing the static again before the second start means the playlist can only come from
        // the saved file, so only LOAD runs.
        setManagerPlaylist(null);
        ActivityController<? extends PlayerActivity> next = Robolectric.buildActivity(screenClass).setup();
        assertEquals(Arrays.asList(prefix() + "action.LOAD"), host.runStartedServices());
        assertEquals(TITLES, Host.shownTitles(next.get()));
    }

    @Test
    public void aTapPlaysTheTrackOrShowsWhyItCannot() throws Exception {
        PlayerActivity screen = start();
        File playable = write(screen, "track1.mp3", new byte[1000]);
        // MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay, so the shadow
        // player accepts this path at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playable.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        track(screen, 0).performClick();
        Host.idleMain();
        assertEquals("Playing: Track 1", ((TextView) screen.findViewById(R.id.now_playing)).getText().toString());

        String missing = new File(screen.getFilesDir(), "track2.mp3").getPath();
        // The shadow player throws FileNotFoundException when this path is set as the data source,
        // which is what the expected toast text is built from.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new FileNotFoundException(missing));
        track(screen, 1).performClick();
        Host.idleMain();
        assertEquals("Unable to open " + missing, ShadowToast.getTextOfLatestToast());
        // After the failed tap the now-playing line still names track 1.
        assertEquals("Playing: Track 1", ((TextView) screen.findViewById(R.id.now_playing)).getText().toString());
    }

    @Test
    public void aLongPressShowsTheTrackInfo() throws Exception {
        PlayerActivity screen = start();
        byte[] tagged = new byte[300];
        // An ID3v1 tag in ISO-8859-1, one byte per character: "TAG" (3) + title (30) + artist (30)
        // + album (30) + year (4) + comment (30) = 127 bytes.
        byte[] tag = ("TAG" + pad("Tag title", 30) + pad("An artist", 30) + pad("An album", 30) + "1999"
                + pad("A comment", 30)).getBytes("ISO-8859-1");
        // The tag fills bytes 172 to 298 of the 300, the last 128 bytes minus the final one, which
        // the next line sets as the genre byte.
        System.arraycopy(tag, 0, tagged, 300 - 128, tag.length);
        tagged[299] = 7;
        File file = write(screen, "track1.mp3", tagged);
        String info = trackInfo(screen, 0);
        assertTrue(info, info.contains("An artist\nAn album"));

        // Overwriting with zeros removes the "TAG" marker, so the dialog shows the playlist title
        // and none of the tag's fields.
        write(screen, "track1.mp3", new byte[300]);
        info = trackInfo(screen, 0);
        assertTrue(info, info.startsWith("Track 1\n"));
        assertFalse(info, info.contains("An artist"));

        assertTrue(trackInfo(screen, 1).startsWith("Track 2\n"));

        // Swapping the file for a directory of the same name makes reading the track fail. The
        // long press must then end in the toast, with no dialog 3 and dialog 2 still hidden from
        // its last dismissal.
        assertTrue(file.delete() && file.mkdir());
        track(screen, 0).performLongClick();
        Host.idleUntil(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(screen).getDialogById(3));
        assertFalse(shadowOf(screen).getDialogById(2).isShowing());
    }

    private PlayerActivity start() throws Exception {
        PlayerActivity screen = Robolectric.buildActivity(screenClass).setup().get();
        host.runStartedServices();
        assertEquals(TITLES, Host.shownTitles(screen));
        return screen;
    }

    private String prefix() {
        return "com.moe.anasheed." + name + ".PlaylistManager.";
    }

    /**
     * Calls the manager's static setter by reflection with a null receiver; the manager class is
     * the screen name plus "_PlaylistManager".
     */
    private void setManagerPlaylist(Playlist playlist) throws Exception {
        Class.forName("com.moe.anasheed." + name + "_PlaylistManager")
                .getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }

    private static TextView track(PlayerActivity screen, int position) {
        return (TextView) ((RecyclerView) screen.findViewById(R.id.tracks)).getChildAt(position);
    }

    /**
     * Long-presses the track and returns what dialog 2 shows once the tag is read.
     */
    private static String trackInfo(PlayerActivity screen, int position) throws Exception {
        // The tag is read off the main thread, so the helper polls until dialog 2 is showing. It
        // dismisses the dialog after reading it so the next call can wait for it to show again.
        track(screen, position).performLongClick();
        Host.idleUntil(() -> {
            Dialog dialog = shadowOf(screen).getDialogById(2);
            return dialog != null && dialog.isShowing();
        });
        Dialog dialog = shadowOf(screen).getDialogById(2);
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return message;
    }

    private static File write(PlayerActivity screen, String filename, byte[] bytes) throws Exception {
        File file = new File(screen.getFilesDir(), filename);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    private static String pad(String text, int length) {
        // Pads with NUL characters (new char[] is zero-filled), then cuts to exactly length. For
        // example, "Tag title" (9 chars) gets 21 NULs and becomes a 30-character field.
        return (text + new String(new char[length])).substring(0, length);
    }
}
