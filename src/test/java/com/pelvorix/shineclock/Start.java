package com.pelvorix.shineclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: under Robolectric it does what Android does on a device and no more. The launcher
 * opens the settings screen, the home screen adds two widget instances and sends their broadcasts,
 * and the alarm that ClockWidget set sends one tick. It saves the screen and each widget image as
 * PNG files under target/start/. Run by the README's start command, not by its test command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Context context = RuntimeEnvironment.getApplication();
        String pkg = context.getPackageName();

        // The launcher: the activity that the manifest lists for MAIN/LAUNCHER
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(pkg);
        Activity screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();

        // The home screen: the manifest's widget provider, two instances, ENABLED for the first
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(pkg);
        ActivityInfo receiver = context.getPackageManager().queryBroadcastReceivers(update, 0).get(0).activityInfo;
        ComponentName provider = new ComponentName(receiver.packageName, receiver.name);
        AppWidgetManager widgets = AppWidgetManager.getInstance(context);
        for (int id = 1; id <= 2; id++) {
            widgets.bindAppWidgetIdIfAllowed(id, provider);
            if (id == 1) {
                context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider));
            }
            context.sendBroadcast(new Intent(update).setComponent(provider)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        }
        shadowOf(Looper.getMainLooper()).idle();

        // One tick through the alarm that ClockWidget scheduled
        shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        View window = screen.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        save(shot, "settings.png");
        for (int id : widgets.getAppWidgetIds(provider)) {
            ImageView clock = shadowOf(widgets).getViewFor(id).findViewById(R.id.ivClock1);
            save(((BitmapDrawable) clock.getDrawable()).getBitmap(), "widget" + id + ".png");
        }
    }

    private static void save(Bitmap bitmap, String name) throws Exception {
        File file = new File("target/start", name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file.getAbsolutePath());
    }
}
