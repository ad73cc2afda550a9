/*
 * Robolectric tests that open the app's launcher activity with the clock set to 9:30:59 and check
 * the settings screen: its three thumbnail rows, its ad slot, and pixels of the preview bitmap
 * after thumbnails are tapped. setClockTo930 runs before each test, and ClockWidgetTest reuses it
 * through a static import. launch builds a new activity instance on each call, so a second launch
 * shows what a new screen reads back. stored reads the SharedPreferences ints that taps write.
 * Each pixel check compares one fixed coordinate with a colour of the placeholder art.
 */
package com.pelvorix.shineclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The settings screen, opened as the launcher opens it. The clock is set to 9:30:59, so on the
 * 100 px placeholder dial the hour hand points at 285 degrees and the preview's minute hand at 180.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockSettingTest {

    // The placeholder art's colours
    static final int DIAL1 = 0xFF1A237E, DIAL2 = 0xFF1B5E20, RING = 0xFFFFC107;
    /**
     * HOUR1 and MINUTE1 are the first hand set, which is expected before any tap; HOUR2 and
     * MINUTE2 are the second set.
     */
    static final int HOUR1 = 0xFFE53935, MINUTE1 = 0xFFFF9800, HOUR2 = 0xFF40C4FF, MINUTE2 = 0xFFFF4081;

    @Before
    public void setClock() {
        setClockTo930();
    }

    /**
     * Calendar.getInstance uses the default time zone, so local time is 9:30:59 in every zone; set
     * leaves the milliseconds field at its current value.
     */
    static void setClockTo930() {
        Calendar time = Calendar.getInstance();
        time.set(2026, Calendar.DECEMBER, 16, 9, 30, 59);
        // Under Robolectric this moves the wall clock that the app reads.
        SystemClock.setCurrentTimeMillis(time.getTimeInMillis());
    }

    /**
     * The activity comes from the manifest's launch intent, not a named class; setup takes it
     * through create, start and resume.
     */
    static ActivityController<? extends Activity> launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    }

    /**
     * Throws ClassCastException if the view's drawable is not a BitmapDrawable.
     */
    static Bitmap image(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    static int row(Activity screen, int id) {
        return ((LinearLayout) screen.findViewById(id)).getChildCount();
    }

    /**
     * index is the 0-based child position in the row.
     */
    static void tap(Activity screen, int row, int index) {
        ((LinearLayout) screen.findViewById(row)).getChildAt(index).performClick();
    }

    static Bitmap preview(Activity screen) {
        return image(screen.findViewById(R.id.ivClock));
    }

    /**
     * Mode 0 is MODE_PRIVATE; a key never written reads 0, which no tap stores because stored
     * choices start at 1.
     */
    static int stored(String key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SHARECLOCKINFO", 0).getInt(key, 0);
    }

    @Test
    public void opensWithEveryThumbnailTheAdAndTheDefaultPreview() throws Exception {
        ActivityController<? extends Activity> controller = launch();
        Activity screen = controller.get();

        // Two thumbnails in each of the dial, degree and hand rows.
        assertEquals(2, row(screen, R.id.ll1));
        assertEquals(2, row(screen, R.id.ll2));
        assertEquals(2, row(screen, R.id.ll3));
        assertTrue(((FrameLayout) screen.findViewById(R.id.llAd)).getChildAt(0) instanceof AdView);
        Bitmap clock = preview(screen);
        // On the 100 px dial the centre is (50,50): (75,25) is dial away from the hands, (96,50)
        // is on the ring at 3 o'clock, (26,44) lies along 285 degrees, and (50,90) lies along 180.
        assertEquals(DIAL1, clock.getPixel(75, 25));
        assertEquals(RING, clock.getPixel(96, 50));
        assertEquals(HOUR1, clock.getPixel(26, 44));
        assertEquals(MINUTE1, clock.getPixel(50, 90));

        // Only this test drives the activity through its teardown.
        controller.pause().stop().destroy();
    }

    @Test
    public void aTappedDialIsStoredAndPreviewed() throws Exception {
        Activity screen = launch().get();
        tap(screen, R.id.ll1, 1);

        // Tapping child 1 stores 2, so stored choices are the child index plus one.
        assertEquals(2, stored("DAILINDEX"));
        assertEquals(DIAL2, preview(screen).getPixel(75, 25));
        // A newly launched screen reads the stored choice back into its preview.
        assertEquals(DIAL2, preview(launch().get()).getPixel(75, 25));
    }

    @Test
    public void degreeOneDrawsNoRingAndTwoDoes() throws Exception {
        Activity screen = launch().get();
        tap(screen, R.id.ll2, 0);

        // With degree choice 1, the ring pixel shows the dial colour.
        assertEquals(1, stored("DEGREEINDEX"));
        assertEquals(DIAL1, preview(screen).getPixel(96, 50));
        tap(screen, R.id.ll2, 1);
        assertEquals(2, stored("DEGREEINDEX"));
        assertEquals(RING, preview(screen).getPixel(96, 50));
    }

    @Test
    public void tappedHandsAreStoredAndDrawnAtTheHourAndMinuteAngles() throws Exception {
        Activity screen = launch().get();
        tap(screen, R.id.ll3, 1);

        assertEquals(2, stored("HANDINDEX"));
        Bitmap clock = preview(screen);
        // 9:30 puts the hour hand half way to 10, not on 9; the preview has no seconds term
        assertEquals(HOUR2, clock.getPixel(26, 44));
        // (25,50) lies on the exact 9 o'clock line at 270 degrees, so the hand must miss it.
        assertNotEquals(HOUR2, clock.getPixel(25, 50));
        assertEquals(MINUTE2, clock.getPixel(50, 90));
    }
}
