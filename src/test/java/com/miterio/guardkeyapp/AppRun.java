package com.miterio.guardkeyapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Runs the app as Android does under Robolectric: the launcher intent, then each activity started in turn. */
public final class AppRun {
    /** Every activity created so far in this run, oldest first. */
    public final List<Activity> stack = new ArrayList<>();

    /** Starts the launcher activity with the permissions granted (the user's part) and follows what it starts. */
    public static AppRun launch() {
        Application app = RuntimeEnvironment.getApplication();
        forgetFileProviderPaths();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        AppRun run = new AppRun();
        run.start(launcher);
        return run;
    }

    /**
     * FileProvider keeps the folders of the first app that asked in a static cache, but each test
     * is a new app with new folders: a new run starts with an empty cache, as a new process does.
     */
    private static void forgetFileProviderPaths() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the activity that the intent names, then every activity started after it; returns the last. */
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            stack.add(Robolectric.buildActivity(type, intent).setup().get());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return follow();
    }

    /** Lets time pass on the main looper and starts what was started meanwhile; returns the newest activity. */
    public Activity follow() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null && next.getComponent() != null
                && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            return start(next);
        }
        return top();
    }

    public Activity top() {
        return stack.get(stack.size() - 1);
    }

    /** The newest activity of the given type. */
    public <T extends Activity> T find(Class<T> type) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (type.isInstance(stack.get(i))) {
                return type.cast(stack.get(i));
            }
        }
        return null;
    }

    /** The text of every visible TextView (buttons and fields too) on the activity's screen, one a line. */
    public static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
