package com.EvmeVan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as Android would, in Robolectric: the stand-in server runs and the app points at
 * it (LtgTestCase), the manifest's launcher activity starts from the launcher intent, and each
 * screen the app starts after it is started in turn. Prints every screen's name with its visible
 * text. Run it with the README's start command; it is not part of the test suite.
 */
public class AppLauncher extends LtgTestCase {
    private static final int MAX_SCREENS = 10;

    @Test
    public void launch() throws Exception {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        intent.setComponent(new ComponentName(packageName, launchers.get(0).activityInfo.name));

        for (int screen = 0; screen < MAX_SCREENS && intent != null; screen++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // a screen that starts no other within 5 s (of the app's clock) ends the run
            Intent next = null;
            for (int i = 0; i < 300 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                Thread.sleep(5);
                next = shadowOf(activity).getNextStartedActivity();
            }
            System.out.println("== " + type.getSimpleName());
            for (String text : visibleTexts(activity.getWindow().getDecorView()))
                System.out.println("   " + text);
            intent = next;
        }
    }

    private static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }
}
