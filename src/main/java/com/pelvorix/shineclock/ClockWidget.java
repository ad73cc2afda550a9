/*
 * Home-screen clock widget that redraws an analog face from the choices the settings screen saves.
 * onEnabled starts a repeating one-second alarm that broadcasts a private tick action. onReceive
 * routes each tick to updateAppWidget for all of this provider's instances, and onDisabled cancels
 * the same alarm. updateAppWidget keeps a tick counter and the last drawn selection in the shared
 * preferences file. It composes and pushes a new bitmap only when the selection changed or on
 * every twentieth tick. System update broadcasts also attach a click action that opens the
 * settings screen.
 */
package com.pelvorix.shineclock;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.format.Time;
import android.util.Log;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Implementation of App Widget functionality.
 */
public class ClockWidget extends AppWidgetProvider  {
	
	private static final String LOG_TAG = "ExampleWidget";
    
    private static final DateFormat df = new SimpleDateFormat("hh:mm:ss");
    
    public static Bitmap mBitmap;
    public static int DialIndex = 1;
    /**
     * Action of the private tick broadcast. createClockTickIntent and onReceive must use the same
     * value for ticks to arrive.
     */
    public static String CLOCK_WIDGET2X2_UPDATE="com.pelvorix.shineclock.2x2";
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	// For ACTION_APPWIDGET_UPDATE the base class dispatches to onUpdate first, so the click
    	// intent set below is applied after onUpdate pushes its layout.
    	super.onReceive(context, intent);
    	final String action = intent.getAction();
    	if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
	    	final RemoteViews views = new RemoteViews(
					context.getPackageName(),
					R.layout.widget1);
			int[] appWidgetIds = intent.getIntArrayExtra(
					AppWidgetManager.EXTRA_APPWIDGET_IDS);
			
			Intent clockSettingIntent = new Intent(Intent.ACTION_MAIN)
		    .addCategory(Intent.CATEGORY_LAUNCHER)
		    .setComponent(new ComponentName(context.getPackageName(), "com.pelvorix.shineclock.ClockSetting"));
			
			// With request code 0 and no flags, every instance gets an equal PendingIntent that
			// opens ClockSetting without a widget id extra.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, clockSettingIntent, 0);
	    	views.setOnClickPendingIntent(R.id.ivClock1, pendingIntent);
			AppWidgetManager.getInstance(context).updateAppWidget(appWidgetIds, views);
    	}
    	
    	 // Ticks carry no widget ids, so the ids are looked up from this provider's own component.
    	 if (CLOCK_WIDGET2X2_UPDATE.equals(action)) {
             // Fetch the appWidgetIds for this class's provider
             ComponentName thisAppWidget =
                 new ComponentName(context.getPackageName(), getClass().getName());
             AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
             int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
             // One redraw decision a tick, sent to every id
             updateAppWidget(context, appWidgetManager, appWidgetIds);
         }
    	Log.d("F", "Rec:" + action);
    }
    
    /**
     * The same action, request code 0 and FLAG_UPDATE_CURRENT produce an equal PendingIntent on
     * every call. That is what lets onDisabled cancel the alarm that onEnabled registered.
     */
    private PendingIntent createClockTickIntent(Context context) {
        Intent intent = new Intent(CLOCK_WIDGET2X2_UPDATE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }
    
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Log.d("F", "disabled");
        // stop timer
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(createClockTickIntent(context));
    }
    
    @Override
    public void onEnabled(Context context) {
    	
        super.onEnabled(context);
        Log.d("F", "enabled");
        // start a one-second repeating tick
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        // The first tick comes one second from now, then one every 1000 ms. RTC alarms do not wake
        // a sleeping device and are delivered once it wakes.
        calendar.add(Calendar.SECOND, 1);
        alarmManager.setRepeating(AlarmManager.RTC,  
                calendar.getTimeInMillis(),  
                1000,  
                createClockTickIntent(context));
    }
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        
        // onUpdate pushes a fresh widget1 layout for each id. The click action is attached
        // afterwards in onReceive.
        final int N = appWidgetIds.length;
        
        Log.d("F", "updatingg");
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            
            Log.d("F", "updating:" + String.valueOf(appWidgetId));
            // Create an Intent to launch ClockSetting
            
            Intent intent = new Intent(context, ClockSetting.class);
            
            intent.putExtra(
            		AppWidgetManager.EXTRA_APPWIDGET_ID,
            		appWidgetId);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
 
            // Get the layout for the App Widget
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget1);

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        
    }
    
    /**
     * Redraws every instance from the stored selection. A full redraw happens only when the
     * selection changed or the shared counter reaches 1. The counter runs 1..19 and then 0, and it
     * advances once per tick.
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
    	
    	SharedPreferences settings = context.getSharedPreferences("SHARECLOCKINFO", 0);

		// These are the same keys and defaults that the settings screen reads, so both start from
		// dial 1, degree overlay 2 and hand set 1.
		int dialIndex = settings.getInt("DAILINDEX", 1);
		 int degreeIndex = settings.getInt("DEGREEINDEX", 2);
         int handIndex = settings.getInt("HANDINDEX", 1);
         int widgetIndex = settings.getInt("WIDGETINDEX", 1);
         
         // LASTCLOCK packs the selection as degree*10000 + dial*100 + hand. For example, degree 2,
         // dial 3 and hand 1 give 20301. The packing stays distinct while dial and hand stay below
         // 100.
         long LastClock = settings.getInt("LASTCLOCK", 1);
         
         // Trace: a stored 19 becomes 20 and wraps to 0. The next tick reads 0, makes it 1 and
         // forces a redraw. At one tick a second, that is a redraw every 20 seconds.
         int count = settings.getInt("CLOCKCOUNT", 0);
         count++;
         if (count>=20)
         {
        	 count=0;
         }
         
         // Redraw when the selection changed, and once every 20 ticks otherwise
         if(LastClock!=degreeIndex*10000+dialIndex*100+handIndex || count==1)
         {
     		// The counter is saved on both branches so that it advances on every tick. This branch
     		// also saves the new selection key, so an unchanged selection takes the else branch
     		// until the counter next reaches 1.
     		SharedPreferences.Editor PE = settings.edit();
     		PE.putInt("LASTCLOCK", degreeIndex*10000+dialIndex*100+handIndex);
     		PE.putInt("CLOCKCOUNT", count);
     		PE.commit();
     		

         	int resId = context.getResources().getIdentifier("widgetdial"+String.valueOf(dialIndex), "drawable", context.getPackageName());
         	Bitmap mBitmap;
 	        Paint paint = new Paint();
 	        mBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
 	        // Drawing goes into a fresh bitmap with the dial's size and config because a Canvas
 	        // needs a writable bitmap.
 	        Bitmap newImage = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), mBitmap.getConfig());
 	        Canvas cn = new Canvas(newImage);
 	        cn.drawBitmap(mBitmap, new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), paint);
 	        
 	        // Degree index 1 means no overlay, as in the preview.
 	        if (degreeIndex>1)
 	        {
 	        	resId = context.getResources().getIdentifier("widgetdegree"+String.valueOf(degreeIndex), "drawable", context.getPackageName());
 	        	mBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
 		        
 		        cn.drawBitmap(mBitmap, new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), paint);
 	        }
 	        
 	        Time mCalendar = new Time();
 	    	mCalendar.setToNow();
 	    	
 	    	int hour=mCalendar.hour;
 	    	int minute=mCalendar.minute;
 	    	int second=mCalendar.second;
 	    	// Unlike the preview, the minute angle adds the seconds' share of 6 degrees. At
 	    	// 3:30:30, h = 105 and m = 180 + 3 = 183.
 	    	float h=360 / 12 * hour + (30 * (minute / 60F));
 	    	float m=360 / 60 * minute + 6f *(second / 60F);
 	        
 	        resId = context.getResources().getIdentifier("widgethour"+String.valueOf(handIndex), "drawable", context.getPackageName());
 	        Bitmap mBitmap2 = BitmapFactory.decodeResource(
 	                context.getResources(), resId);
 	        // The pivot is the centre of the last background layer decoded. The hand is centred
 	        // horizontally with its top at y 0.
 	        cn.rotate(h, mBitmap.getWidth()/2, mBitmap.getHeight()/2);
 	        cn.drawBitmap(mBitmap2, new Rect(0, 0, mBitmap2.getWidth(), mBitmap2.getHeight()), new Rect((mBitmap.getWidth()-mBitmap2.getWidth())/2, 0, (mBitmap.getWidth()-mBitmap2.getWidth())/2+mBitmap2.getWidth(), mBitmap2.getHeight()), paint);
 	        
 	        resId = context.getResources().getIdentifier("widgetminute"+String.valueOf(handIndex), "drawable", context.getPackageName());
 	        mBitmap2 = BitmapFactory.decodeResource(
 	                context.getResources(), resId);
 	        // Reversing h before rotating by m leaves the canvas turned by m degrees about the
 	        // same pivot.
 	        cn.rotate(0-h, mBitmap.getWidth()/2, mBitmap.getHeight()/2);
 	        cn.rotate(m, mBitmap.getWidth()/2, mBitmap.getHeight()/2);
 	        cn.drawBitmap(mBitmap2, new Rect(0, 0, mBitmap2.getWidth(), mBitmap2.getHeight()), new Rect((mBitmap.getWidth()-mBitmap2.getWidth())/2, 0, (mBitmap.getWidth()-mBitmap2.getWidth())/2+mBitmap2.getWidth(), mBitmap2.getHeight()), paint);
 	        
 	        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
 	        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
 	        activityManager.getMemoryInfo(mi);
 	        long availableMegs = mi.availMem / 1048576L;
 	        
 	        Paint paint2 = new Paint();
 	        Typeface tf = Typeface.create("Helvetica",Typeface.BOLD);
 	        paint2.setTypeface(tf);
 	        paint2.setAntiAlias(true);
 	        paint2.setColor(Color.WHITE);
 	        paint2.setTextSize(50);
 	        paint2.setStrokeWidth(2);
 	        paint2.setShadowLayer(5f, 7f, 7f, Color.BLACK);
 	        
 	        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget1);
 	        // A single RemoteViews holding the composed bitmap goes to every id in one call, so
 	        // all instances show the same face.
 	        updateViews.setImageViewBitmap(R.id.ivClock1, newImage);
			appWidgetManager.updateAppWidget(appWidgetIds, updateViews);
         }
         else
         {
     		SharedPreferences.Editor PE = settings.edit();
     		PE.putInt("CLOCKCOUNT", count);
     		PE.commit();
         }
    }

}
