/*
 * Settings screen that lets the user pick a dial face, a degree overlay and a hand set for the
 * widget, and shows a live preview of the choice. onCreate scans the app's drawables for numbered
 * images, builds one clickable thumbnail per image found in each of three rows, then loads the
 * saved indices and draws the preview. A thumbnail click parses the index from the view's tag,
 * commits it to the shared preferences file and redraws through drawPreview. The widget reads the
 * same preferences file when it redraws. The banner ad follows the activity's resume, pause and
 * destroy.
 */
package com.pelvorix.shineclock;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class ClockSetting extends Activity {
    private AdView adView;
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    /**
     * Selected indices. During onCreate they also serve as scan counters, and they are overwritten
     * from preferences before the first preview is drawn.
     */
    int dialIndex;
    int handIndex;
    int degreeIndex;
    ImageView ivClock;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(AD_UNIT_ID);
        
        Bundle extras = getIntent().getExtras();
        // Stays INVALID_APPWIDGET_ID when the activity starts without extras, for example from the
        // launcher.
        int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
            		AppWidgetManager.INVALID_APPWIDGET_ID);
           
        }

        FrameLayout layout = (FrameLayout) findViewById(R.id.llAd);
        layout.addView(adView);
        
        AdRequest adRequest = new AdRequest.Builder()
        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
        .addTestDevice("INSERT_YOUR_HASHED_DEVICE_ID_HERE")
        .build();
        
        adView.loadAd(adRequest);
        
        // Add a thumbnail for every widgetdialN drawable until none is found
        LinearLayout ll1 = (LinearLayout)findViewById(R.id.ll1);
        int resId=-1;
        dialIndex=1;
        degreeIndex=1;
        // getIdentifier returns 0 when no drawable has that name, so the scan stops at the first
        // gap. With widgetdial1 to widgetdial3 present, index 4 ends the loop.
        while (resId!=0)
        {	
        	resId=this.getResources().getIdentifier("widgetdial"+String.valueOf(dialIndex), "drawable", this.getPackageName());
        	if (resId!=0)
        	{
	        	ImageView ivDial = new ImageView(this);
	        	ivDial.setBackgroundColor(Color.TRANSPARENT);
	        	ivDial.setPadding(5, 5, 5, 5);
	        	ivDial.setImageResource(resId);
	        	// The tag holds the 1-based index that DialChanged parses back into dialIndex.
	        	ivDial.setTag(dialIndex);
	        	ivDial.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						DialChanged(v);
					}
	        	});
	        	ll1.addView(ivDial);
        	}
        	dialIndex++;
        }
        
        LinearLayout ll2 = (LinearLayout)findViewById(R.id.ll2);
        resId=-1;
        degreeIndex=1;
        // Same scan for degree overlays. Index 1 gets a thumbnail like any other, but drawPreview
        // draws no overlay for it.
        while (resId!=0)
        {	
        	resId=this.getResources().getIdentifier("widgetdegree"+String.valueOf(degreeIndex), "drawable", this.getPackageName());
        	if (resId!=0)
        	{
	        	ImageView ivDegree = new ImageView(this);
	        	ivDegree.setImageResource(resId);
	        	ivDegree.setTag(degreeIndex);
	        	ivDegree.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						DegreeChanged(v);
					}
	        	});
	        	
	        	ll2.addView(ivDegree);
        	}
        	degreeIndex++;
        }
        
        LinearLayout ll3 = (LinearLayout)findViewById(R.id.ll3);
        handIndex=1;
        resId=-1;
        while (resId!=0)
        {	
        	// Hand sets are listed by their minute-hand image. drawPreview also loads a
        	// widgethourN drawable with the same number.
        	resId=this.getResources().getIdentifier("widgetminute"+String.valueOf(handIndex), "drawable", this.getPackageName());
        	if (resId!=0)
        	{
	        	ImageView ivHand = new ImageView(this);
	        	BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(resId);

	        	ivHand.setImageDrawable(bd);
	        	ivHand.setTag(handIndex);
	        	ivHand.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						HandChanged(v);
					}
	        	});
	        	// Square cell sized to the hand's height
	        	LinearLayout.LayoutParams layout1=new LinearLayout.LayoutParams(bd.getBitmap().getHeight(), bd.getBitmap().getHeight());
	        	
	        	ll3.addView(ivHand,layout1);
        	}
        	handIndex++;
        }
        
        ivClock = (ImageView)findViewById(R.id.ivClock);
        
        SharedPreferences settings = getSharedPreferences("SHARECLOCKINFO", 0);
        // Defaults are dial 1, degree overlay 2 and hand set 1, the same as the widget's, so the
        // preview and the widget agree before any choice is saved.
        dialIndex = settings.getInt("DAILINDEX", 1);
        degreeIndex = settings.getInt("DEGREEINDEX", 2);
        handIndex = settings.getInt("HANDINDEX", 1);
        
        drawPreview();
    }
    
    public void DialChanged(View v){
    	
    	SharedPreferences settings = getSharedPreferences("SHARECLOCKINFO", 0);
        SharedPreferences.Editor PE = settings.edit();
    	
    	// The tag is the Integer set in onCreate, so toString and parseInt recover the index.
    	// commit writes synchronously, so the widget can read the choice on its next tick.
    	dialIndex = Integer.parseInt(v.getTag().toString());
    	PE.putInt(getString(R.string.dialIndex), dialIndex);
    	PE.commit();
    	
    	drawPreview();
    }
    
    public void DegreeChanged(View v){
    	
    	SharedPreferences settings = getSharedPreferences("SHARECLOCKINFO", 0);
        SharedPreferences.Editor PE = settings.edit();
    	
    	degreeIndex = Integer.parseInt(v.getTag().toString());
    	PE.putInt(getString(R.string.degreeIndex), degreeIndex);
    	PE.commit();
    	
    	drawPreview();
    }
    
    public void HandChanged(View v){
    	
    	SharedPreferences settings = getSharedPreferences("SHARECLOCKINFO", 0);
        SharedPreferences.Editor PE = settings.edit();
    	
    	handIndex = Integer.parseInt(v.getTag().toString());
    	PE.putInt(getString(R.string.handIndex), handIndex);
    	PE.commit();
    	
    	drawPreview();
    }
    
    public void drawPreview(){
    	// Layers are composed bottom-up: dial, optional degree overlay, hour hand, minute hand.
    	int resId=this.getResources().getIdentifier("widgetdial"+String.valueOf(dialIndex), "drawable", this.getPackageName());
        Bitmap mBitmap;
        Paint paint = new Paint();
        mBitmap = BitmapFactory.decodeResource(this.getResources(), resId);
        // Drawing goes into a fresh bitmap with the dial's size and config because a Canvas needs
        // a writable bitmap. Every layer is placed in the dial's coordinate space.
        Bitmap newImage = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), mBitmap.getConfig());
        Canvas cn = new Canvas(newImage);
        cn.drawBitmap(mBitmap, new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), paint);
        
        // Degree index 1 means no overlay. Any higher index draws that widgetdegree image at 1:1
        // from the top-left corner.
        if (degreeIndex>1)
        {
        	resId=this.getResources().getIdentifier("widgetdegree"+String.valueOf(degreeIndex), "drawable", this.getPackageName());
	        mBitmap = BitmapFactory.decodeResource(this.getResources(), resId);
	        
	        cn.drawBitmap(mBitmap, new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), paint);
        }
        
        Time mCalendar = new Time();
    	mCalendar.setToNow();
    	
    	int hour=mCalendar.hour;
    	int minute=mCalendar.minute;
    	int second=mCalendar.second;
    	// The hour angle is 30 degrees per hour plus the minute's share of the next 30. At 3:30, h
    	// = 90 + 15 = 105. The preview's minute angle ignores seconds, so at 3:30 m = 180.
    	float h=360 / 12 * hour + (30 * (minute / 60F));
    	float m=360 / 60 * minute;
        
        resId=this.getResources().getIdentifier("widgethour"+String.valueOf(handIndex), "drawable", this.getPackageName());
        Bitmap mBitmap2 = BitmapFactory.decodeResource(
                this.getResources(), resId);
        // The pivot is the centre of mBitmap, which is the last background layer decoded. The hand
        // image is centred horizontally with its top at y 0, so a 20-px-wide hand on a 200-px face
        // spans x 90 to 110 and turns about the centre.
        cn.rotate(h, mBitmap.getWidth()/2, mBitmap.getHeight()/2);
        cn.drawBitmap(mBitmap2, new Rect(0, 0, mBitmap2.getWidth(), mBitmap2.getHeight()), new Rect((mBitmap.getWidth()-mBitmap2.getWidth())/2, 0, (mBitmap.getWidth()-mBitmap2.getWidth())/2+mBitmap2.getWidth(), mBitmap2.getHeight()), paint);
        
        resId=this.getResources().getIdentifier("widgetminute"+String.valueOf(handIndex), "drawable", this.getPackageName());
        mBitmap2 = BitmapFactory.decodeResource(
                this.getResources(), resId);
        // Undoing the hour rotation before applying the minute one leaves the canvas turned by
        // exactly m degrees, because both rotations share the same pivot.
        cn.rotate(0-h, mBitmap.getWidth()/2, mBitmap.getHeight()/2);
        cn.rotate(m, mBitmap.getWidth()/2, mBitmap.getHeight()/2);
        cn.drawBitmap(mBitmap2, new Rect(0, 0, mBitmap2.getWidth(), mBitmap2.getHeight()), new Rect((mBitmap.getWidth()-mBitmap2.getWidth())/2, 0, (mBitmap.getWidth()-mBitmap2.getWidth())/2+mBitmap2.getWidth(), mBitmap2.getHeight()), paint);
        
        ivClock.setImageBitmap(newImage);
    }
    
    @Override
    public void onResume() {
        // Resume the AdView.
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        // Pause the AdView.
        if (adView != null) {
          adView.pause();
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Destroy the AdView.
        if (adView != null) {
          adView.destroy();
        }
        super.onDestroy();
    }
}
