/*
 * Drives each launcher activity through its start sequence under Robolectric and lets the Host run
 * the services that activity started, before reading back the activity's titles and drawing its
 * window. The optional download reuses the same Host to go through AudioCacheService's start
 * intents and then its binder.
 */
package com.moe.anasheed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command: Robolectric hosts the app. Each player screen starts from the manifest's
 * launcher entries, the host runs the playlist services that it starts, and the titles that it
 * shows are printed and a screenshot of it written to target/. With -Daudio.url it is also
 * AudioCacheService's client, downloading that URL into the cache.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private static final String ACTION = "com.moe.anasheed.AudioCache.action.";
    private static final String BROADCAST = "com.moe.anasheed.AudioCache.broadcast.";
    private static final String EXTRA = "com.moe.anasheed.extra.";
    /**
     * Suffixes of the cache broadcasts that download prints; each one is listened for as BROADCAST
     * + suffix.
     */
    private static final String[] EVENTS = { "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "STATUS_CHANGE", "ERROR", "DELETED", "LOADED", "SAVED", "CANCELLED" };

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        Host host = new Host();
        // The package manager lists the manifest's launcher activities, so a new launcher screen
        // is covered without changing this test.
        for (ResolveInfo entry : context.getPackageManager().queryIntentActivities(launcher, 0)) {
            String name = entry.activityInfo.name;
            // setup() takes the activity through create, start, postCreate, resume and visible, so
            // its onCreate has already asked for its playlist service.
            Activity screen = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class),
                    new Intent(launcher).setClassName(context, name)).setup().get();
            // The playlist services run here, before the titles are read, so that their broadcasts
            // can fill the screen's list first.
            host.runStartedServices();
            System.out.println(name + ": " + Host.shownTitles(screen));
            View view = screen.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; native graphics mode makes the draw
            // produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            // The target directory must already exist relative to the working directory; the file
            // is named after the screen class.
            try (FileOutputStream out = new FileOutputStream("target/" + screen.getClass().getSimpleName() + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        String url = System.getProperty("audio.url");
        if (url != null) {
            download(context, host, url);
        }
    }

    /**
     * The cache service's client: it downloads the URL, prints the broadcasts and the cached file,
     * then asks for the same URL again.
     */
    @SuppressWarnings("unchecked")
    private static void download(Context context, Host host, String url) throws Exception {
        // Prints the event with the broadcast prefix removed, so BROADCAST + "DOWNLOADED" prints
        // DOWNLOADED, followed by the three extras, which print as null when absent.
        Host.receiveCacheBroadcasts(EVENTS, intent -> System.out.println(intent.getAction().substring(BROADCAST.length())
                + " FROM_URI=" + intent.getStringExtra(EXTRA + "FROM_URI")
                + " TO_PATH=" + intent.getStringExtra(EXTRA + "TO_PATH")
                + " FILE=" + intent.getStringExtra(EXTRA + "FILE")));
        // The service is started with START, and its work is run before the binder is taken from
        // the same instance.
        context.startService(new Intent(ACTION + "START", null, context, AudioCacheService.class));
        host.runStartedServices();
        // The binder wraps the service itself; the cast is unchecked, hence the suppression on the
        // method.
        AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) host.service(AudioCacheService.class)
                .onBind(new Intent(context, AudioCacheService.class))).getService();
        // The download goes into the cache named audio.cache.
        api.selectCache("audio.cache");
        Intent download = new Intent(ACTION + "DOWNLOAD", null, context, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url);
        context.startService(download);
        host.runStartedServices();
        File file = new File(api.getItemPath(url));
        // Shows the item's status and whether it counts as downloaded, with the file's path and
        // size.
        System.out.println(api.getCacheItem(url).status + " isDownloaded=" + api.isDownloaded(url)
                + " " + file.getPath() + " " + file.length() + " bytes");
        // The same download intent again, now for a URL already in the cache; its broadcasts are
        // printed too.
        context.startService(download);
        host.runStartedServices();
    }
}
