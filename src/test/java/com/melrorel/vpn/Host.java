package com.melrorel.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;
import com.android.billingclient.api.TestStore;
import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The part of the Android host that Robolectric leaves out, for the start (Start) and the tests: it
 * starts the backend stand-in with an empty store, has Robolectric create the app's services when
 * they are bound, launches the launcher activity and each activity of the app that a running one
 * starts, delivers taps, and lets the app run after each.
 */
public class Host implements AutoCloseable {
    public final Application app = RuntimeEnvironment.getApplication();
    /** The app's activities, the front one last. */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** The intents for other apps (a mailto: or a store link), in order. */
    public final List<Intent> outside = new ArrayList<>();

    public Host() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        // Under native graphics (the start), views are drawn, so animations such as the drawer's settle.
        System.setProperty("robolectric.useRealDrawTraversals", "true");
        BackendServer.start();
        TestStore.reset();
    }

    /** Launches the manifest's launcher activity. */
    public Host start() {
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        run();
        return this;
    }

    private void open(Intent intent) {
        try {
            activities.add(Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets the app run until it is quiet: the main looper with its delayed posts, the background
     * calls, and the activities that it starts and finishes.
     */
    public void run() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            looper.runToEndOfTasks();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                open(started);
            } else if (started != null) {
                outside.add(started);
                System.out.println("  [intent for another app] " + started + " " + started.getExtras());
            } else if (!finishOne()) {
                // Threads first: what a finished one posted is then in the queue.
                boolean working = backgroundWork();
                if (!working && looper.getNextScheduledTaskTime().isZero()) return;
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private boolean finishOne() {
        for (ActivityController<? extends Activity> activity : activities) {
            if (activity.get().isFinishing()) {
                activity.pause().stop().destroy();
                activities.remove(activity);
                return true;
            }
        }
        return false;
    }

    /**
     * The app's worker threads (its backend calls and delayed registrations) that still run. The
     * thread group's own list is read in one step, so a worker that starts another and ends is
     * never missed in between.
     */
    private static boolean backgroundWork() {
        Thread[] threads = new Thread[Thread.activeCount() * 2 + 10];
        int count = Thread.enumerate(threads);
        for (int i = 0; i < count; i++) {
            if (threads[i].getName().matches("Thread-\\d+")) return true;
        }
        return false;
    }

    public Activity frontActivity() {
        return activities.get(activities.size() - 1).get();
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The front window's root view: the dialog's that shows, else the front activity's. */
    public View front() {
        return (dialog() != null ? dialog().getWindow() : frontActivity().getWindow()).getDecorView();
    }

    /**
     * Delivers a tap, then lets the app run: "back", "row:N" (a row of the front window's list), or
     * the id name of a view in the front window or of an item of the front activity's drawer.
     */
    public Host tap(String tap) {
        if (tap.equals("back") && dialog() != null) {
            dialog().onBackPressed();
        } else if (tap.equals("back")) {
            frontActivity().onBackPressed();
        } else if (tap.startsWith("row:")) {
            ListView list = find(front(), ListView.class);
            int row = Integer.parseInt(tap.substring(4));
            list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        } else {
            int id = app.getResources().getIdentifier(tap, "id", app.getPackageName());
            View view = front().findViewById(id);
            if (view != null) {
                view.performClick();
            } else {
                find(frontActivity().getWindow().getDecorView(), NavigationView.class).getMenu().performIdentifierAction(id, 0);
            }
        }
        run();
        return this;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The front window's visible texts, and the page that each web view shows, in layout order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(front(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof WebView) {
            texts.add("[page] " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Closes the app's windows and activities, front first, and lets the app wind down. */
    @Override
    public void close() {
        if (dialog() != null) dialog().dismiss();
        for (int i = activities.size() - 1; i >= 0; i--) {
            activities.get(i).pause().stop().destroy();
        }
        activities.clear();
        run();
    }
}
