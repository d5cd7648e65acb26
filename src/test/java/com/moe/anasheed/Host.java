/*
 * Stands in for the Android host under Robolectric. Intents that the app starts queue up in the
 * shadow application; runStartedServices drains that queue and hands each intent to one cached
 * service instance per class. waitFor then idles the IntentService's worker looper and then the
 * main looper. The worker runs first so that broadcasts it posts are delivered on the main looper
 * afterwards. The static helpers read a screen's track list, register local broadcast receivers,
 * and poll the main looper for work done on other threads.
 */
package com.moe.anasheed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The host's part that Robolectric leaves out: it runs the services that the app starts, one
 * instance a class as Android keeps them, through onStartCommand and the IntentService's worker.
 */
final class Host {
    /**
     * Keyed by class name, so a second start of the same service reuses the instance and any state
     * it holds, as a running service would.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Incremented before each delivery, so start ids run 1, 2, 3 and so on across all services of
     * this host.
     */
    private int startId;

    /**
     * A new process: Robolectric keeps the support library's singleton between tests.
     */
    Host() {
        // Clearing the field makes the next getInstance build a manager for the current test's
        // application, so receivers from earlier tests are gone.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        // The service is built and onCreate is called only on first use; later calls return the
        // same object without calling onCreate again.
        return (T) services.computeIfAbsent(serviceClass.getName(),
                name -> Robolectric.buildService(serviceClass).create().get());
    }

    /**
     * Hands the intent to its service and, unless it is told not to, waits for the service's work
     * and the broadcasts that it sent.
     */
    Service deliver(Intent intent, boolean wait) throws ClassNotFoundException {
        // The intent must carry an explicit component; its class is loaded by name and checked to
        // be a Service before the instance is looked up.
        Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        service.onStartCommand(intent, 0, ++startId);
        if (wait) {
            waitFor(service);
        }
        return service;
    }

    /**
     * Runs every service start that the app has asked for, the ones that they ask for in turn too,
     * and returns their actions.
     */
    List<String> runStartedServices() throws ClassNotFoundException {
        List<String> actions = new ArrayList<>();
        // A service that starts another service while being delivered adds to the same queue, so
        // those starts are run in this loop too. The loop ends only when the queue is empty.
        for (Intent intent = nextStartedService(); intent != null; intent = nextStartedService()) {
            actions.add(intent.getAction());
            deliver(intent, true);
        }
        return actions;
    }

    /**
     * The titles that a player screen's track list shows, once the main looper has drawn it.
     */
    static List<String> shownTitles(Activity screen) {
        // Idling for 100 ms of looper time also runs tasks the screen has posted with a delay, not
        // just those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView trackList = screen.findViewById(R.id.tracks);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < trackList.getChildCount(); i++) {
            // Only children the RecyclerView has laid out are counted, and each one is taken to be
            // a TextView.
            titles.add(((TextView) trackList.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /**
     * Hands each AudioCache broadcast of the given events to the receiver, as a client registers.
     */
    static void receiveCacheBroadcasts(String[] events, Consumer<Intent> receiver) {
        IntentFilter filter = new IntentFilter();
        for (String event : events) {
            filter.addAction("com.moe.anasheed.AudioCache.broadcast." + event);
        }
        // An intent matches only if the filter holds all of its categories, so broadcasts that
        // carry the default category would miss without this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiver.accept(intent);
            }
        }, filter);
    }

    static Intent nextStartedService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    static void waitFor(Service service) {
        if (service instanceof IntentService) {
            // IntentService keeps its worker looper in a private field; idling it runs the queued
            // onHandleIntent calls in this thread.
            Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(worker).idle();
        }
        idleMain();
    }

    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the main looper run until the condition holds, for work done on other threads.
     */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 times with a 10 ms sleep each, so it gives up after about 5 s of real
        // time.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idleMain();
        }
        // Checked again after the loop, so a condition that becomes true on the last idle still
        // passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
