/*
 * Robolectric tests of the ClockWidget provider, driven by broadcasts sent to its component and by
 * firing the PendingIntent of the alarm it schedules. add binds ids and then sends ENABLED and
 * UPDATE. tick sends the next scheduled alarm's operation. Both drain the main looper so the
 * receiver has run before any assertion. Pixel checks reuse the coordinates and colours of
 * ClockSettingTest. The tests cover the layout and its click, a one-second RTC repeat,
 * cancellation on DISABLED, the redraw cadence, and a settings change reaching the widget.
 */
package com.pelvorix.shineclock;

import static com.pelvorix.shineclock.ClockSettingTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * The widget as the home screen and the alarm drive it: its broadcasts go through the manifest,
 * and each tick is the scheduled alarm's own PendingIntent. The clock is set to 9:30:59.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockWidgetTest {

    /**
     * JUnit makes a new instance for each test, so these fields bind to that test's application.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ComponentName provider = new ComponentName(context, ClockWidget.class);
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(context);
    private final AlarmManager alarms = context.getSystemService(AlarmManager.class);

    @Before
    public void setClock() {
        setClockTo930();
    }

    /**
     * ENABLED and DISABLED carry no ids, so the extra is added only when ids are given.
     */
    private void broadcast(String action, int... ids) {
        Intent intent = new Intent(action).setComponent(provider);
        if (ids.length > 0) {
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        }
        context.sendBroadcast(intent);
        // Draining the looper runs onReceive before the method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The home screen adds the instances: it binds them, then sends ENABLED and UPDATE. */
    private void add(int... ids) {
        for (int id : ids) {
            // Binding registers the id with the shadow manager, so getViewFor can find the views
            // later applied to it.
            widgets.bindAppWidgetIdIfAllowed(id, provider);
        }
        broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, ids);
    }

    private void tick() throws Exception {
        // peek leaves the repeating alarm in place, so each tick fires the same one; with no alarm
        // scheduled this throws NullPointerException.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ImageView clock(int id) {
        // Returns the view inflated from the latest RemoteViews given to that id.
        return shadowOf(widgets).getViewFor(id).findViewById(R.id.ivClock1);
    }

    @Test
    public void updateGivesEachInstanceTheLayoutAndATapOpensTheSettings() {
        // No ENABLED is sent, so this test relies on UPDATE alone.
        widgets.bindAppWidgetIdIfAllowed(1, provider);
        widgets.bindAppWidgetIdIfAllowed(2, provider);
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, 1, 2);

        for (int id : new int[] {1, 2}) {
            clock(id).performClick();
            // Each call removes the next started intent, so each loop pass checks the one its own
            // click started.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(ClockSetting.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void enablingSetsASecondTickThatDrawsEveryInstanceAtTheTime() throws Exception {
        // Taken before add, so the trigger time must be 1000 ms after a moment inside the test:
        // scheduled at before+3 gives before+1003, within both bounds.
        long before = System.currentTimeMillis();
        add(1, 2);
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(1000, alarm.getIntervalMs());
        assertTrue(alarm.getTriggerAtMs() >= before + 1000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 1000);

        tick();
        for (int id : new int[] {1, 2}) {
            Bitmap image = image(clock(id));
            assertEquals(DIAL1, image.getPixel(75, 25));
            assertEquals(RING, image.getPixel(96, 50));
            assertEquals(HOUR1, image.getPixel(26, 44));
            // 59 seconds turn the minute hand 5.9 degrees past 180
            assertEquals(MINUTE1, image.getPixel(46, 90));
            // 40 px below the centre, 5.9 degrees is about 4 px, which moves the hand from x 50 to
            // x 46, off the point the preview's hand covers.
            assertNotEquals(MINUTE1, image.getPixel(50, 90));
        }
    }

    @Test
    public void disablingTheLastInstanceCancelsTheTick() {
        add(1);
        broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED);

        // No alarm of any kind may remain.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void withAnUnchangedChoiceOnlyEveryTwentiethTickRedraws() throws Exception {
        // The first tick draws; the loop runs ticks 2 to 20 and expects the same Drawable object
        // each time; tick 21 must install a new one.
        add(1);
        tick();
        Drawable drawn = clock(1).getDrawable();
        for (int i = 2; i <= 20; i++) {
            tick();
            assertSame(drawn, clock(1).getDrawable());
        }
        tick();
        assertNotSame(drawn, clock(1).getDrawable());
    }

    @Test
    public void aChoiceMadeOnTheSettingsScreenIsDrawnAtTheNextTick() throws Exception {
        add(1);
        tick();
        // The screen writes the same SharedPreferences that the widget reads at each tick.
        Activity screen = launch().get();
        tap(screen, R.id.ll1, 1);
        tap(screen, R.id.ll2, 0);
        tap(screen, R.id.ll3, 1);
        tick();

        Bitmap image = image(clock(1));
        assertEquals(DIAL2, image.getPixel(75, 25));
        // Degree choice 1 draws no ring, so the ring pixel shows DIAL2.
        assertEquals(DIAL2, image.getPixel(96, 50));
        assertEquals(HOUR2, image.getPixel(26, 44));
        // The widget's minute hand includes seconds, so this checks (46,90) and not the preview's
        // (50,90).
        assertEquals(MINUTE2, image.getPixel(46, 90));
    }
}
