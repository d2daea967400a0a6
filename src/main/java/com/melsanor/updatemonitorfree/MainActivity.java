/*
 * Shows the list of monitored sites and lets the user add, edit and delete them, and start or stop
 * the periodic check. Starting schedules a repeating RTC_WAKEUP alarm that launches
 * MyAlarmService, posts an ongoing notification and writes the "ucupdate" preference. Stopping
 * cancels the same PendingIntent and clears that flag. The flag, not the alarm itself, drives the
 * ACTIVE / NOT ACTIVE label. The views sit in static fields so the static updateGui and showBox
 * can switch the icons and toggle between the list and the empty-box image, and onCreate must
 * assign them before either is called.
 */
package com.melsanor.updatemonitorfree;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melsanor.uc.utils.UcDb;
import com.melsanor.uc.utils.UcToast;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 
 * Main class 
 * 
 * 
 */
public class MainActivity extends UcActivity {
	 /**
	  * Static so the static updateGui and showBox can reach them; they stay null until onCreate
	  * runs, and each onCreate reassigns them to the newest activity's views.
	  */
	 static ListView lv;
	 static ImageView iv;
	 static ImageView imgAdd;
	 static ImageView imgEdit;
	 static ImageView imgDel;
	 UcListAdapter adapter;
	 /**
	  * Rebuilt by both the start and cancel handlers from an equal MyAlarmService intent with
	  * request code 0, so the cancel call matches the alarm that was set.
	  */
	 private PendingIntent pendingIntent;
	 static String TAG="UPDATECHECKER";
	 Typeface tf;
	

	 /** Called when the activity is first created. */
@Override
	    public void onCreate(Bundle savedInstanceState) {

	        super.onCreate(savedInstanceState);
	     
	        
	       // Must come before setContentView, since window features cannot be requested once
	       // content is set.
	       requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(R.layout.main);
	        
	        // Loaded before the updateStatus call further down, because updateStatus applies this
	        // typeface to the status label.
	        tf = Typeface.createFromAsset(getAssets(), "fonts/robotobc.ttf");
	       
	        
	        
	        iv=(ImageView)findViewById(R.id.box);
	    	
	        lv=(ListView)findViewById(R.id.listView1);
	        adapter = new  UcListAdapter(this);
	    	lv.setAdapter(adapter);
	    	
	    	 Button buttonStart = (Button)findViewById(R.id.startalarm);
	    	 Button buttonCancel = (Button)findViewById(R.id.cancelalarm); 
	    	 
	 		imgAdd=(ImageView)findViewById(R.id.imageView1);
	 				
	 		imgEdit= (ImageView)findViewById(R.id.editic);
	 		// Opens EditSiteActivity with the selected entry passed as the "site" extra; any other
	 		// selection count only shows a toast.
	 		imgEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					
					// only one selected item can be edited
					if(adapter.getSelectedItems().size()!=1)
					{
						UcToast t=new UcToast();
			    		Toast toast=t.getToast("Please select only one item to edit",MainActivity.this);
						toast.show();
					}
					else
					{
					
						String selectedSite=adapter.getSelectedItems().get(0);
				       Intent i = new Intent(MainActivity.this,EditSiteActivity.class);
						     i.putExtra("site", selectedSite);
						     startActivity(i);		
				    }
					
				}});
	 	     imgDel=(ImageView)findViewById(R.id.deleteic);
	 	    imgDel.setOnClickListener(deletehandler);
	 		imgAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// With at least one site and isTrial() true, adding is refused here; otherwise
					// EditSiteActivity opens with no "site" extra.
					if(adapter.getCount()>0 && isTrial())
					{
						UcToast t=new UcToast();
			    		Toast toast=t.getToast("Try PRO to monitor unlimited sites",MainActivity.this);
						toast.show();
					}
					else
					{
					   Intent i = new Intent(MainActivity.this,EditSiteActivity.class);
					    startActivity(i);
					}
				}});
	 			
	    	 
	    	 buttonStart.setOnClickListener(new View.OnClickListener() {

	             @Override
	             public void onClick(View arg0) {
	            	 
	            	 SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
	           	// The flag written by setActive; pressing start while it is true does nothing.
	           	boolean b=sp.getBoolean("ucupdate", false);
	          
	            	 // nothing to do if the alarm is already active
	            	 if(!b)
	            	 {
	            		 if(adapter.getCount()==0)
	                    	 {
	            			 UcToast t=new UcToast();
	            	    		Toast toast=t.getToast("Please add at least a site before",MainActivity.this);
	            				toast.show();
	            			
	                    	 }
	            		 else
	            		 {
	            	 Intent myIntent = new Intent(MainActivity.this, MyAlarmService.class);
	            	 // Request code 0 and no flags; the cancel handler builds an equal intent so
	            	 // AlarmManager.cancel finds this one.
	            	 pendingIntent = PendingIntent.getService(MainActivity.this, 0, myIntent, 0);
	            	           	 
	            	 AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
	            	    
	            	 // first check 3 seconds from now
	            	 Calendar calendar = Calendar.getInstance();
	            	 calendar.setTimeInMillis(System.currentTimeMillis());
	            	 calendar.add(Calendar.SECOND, 3);
	            	 
	            	 // Interval in seconds stored as a string, default "3600", multiplied by 1000
	            	 // for milliseconds: "600" repeats every 600000 ms. A non-numeric value makes
	            	 // parseInt throw.
	            	 String value= sp.getString("ucinterval", "3600");
	            	
	            	 // Schedule the alarm!
	            	 alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), Integer.parseInt(value)*1000, pendingIntent);
	            	 
	              
	            	 
	            	    // Tell the user about what we did.
	            	 notifyServiceActive(true);
	         
	            	 // The flag is persisted before updateStatus so the label reads ACTIVE
	            	 // straight away.
	            	 setActive(true);
	            	 updateStatus();
	            	 UcToast t=new UcToast();
	         		Toast toast=t.getToast("Start Alarm, check every "+Integer.parseInt(value)+" seconds",MainActivity.this);
	         		
						toast.show();
					
	            	 }
}
	             }
	         });

	         buttonCancel.setOnClickListener(new View.OnClickListener() {

	             @Override
	             public void onClick(View arg0) {
	            	 
	            	 SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
	           	boolean b=sp.getBoolean("ucupdate", false);
	           	
	           	
	           	// Cancel acts only while the flag is set, mirroring the start guard.
	           	if(b)
	           	{
	            	 AlarmManager manager = (AlarmManager)getSystemService(ALARM_SERVICE);
	            	 Intent myIntent = new Intent(MainActivity.this, MyAlarmService.class);
	            	 

	            	 pendingIntent = PendingIntent.getService(MainActivity.this, 0, myIntent, 0);
	            	 // manager.cancel removes the scheduled alarm, and pendingIntent.cancel voids
	            	 // the PendingIntent itself, so isActive's FLAG_NO_CREATE lookup finds none
	            	 // afterwards.
	            	 manager.cancel(pendingIntent);
	            	 pendingIntent.cancel();
	            	 setActive(false);
	            	 updateStatus();
	            	 UcToast t=new UcToast();
		         		Toast toast=t.getToast("Cancel",MainActivity.this);
		         		
							toast.show();
						
	 
	            	 // Removes the notification posted on start; both calls use the same fixed ID.
	            	 notifyServiceActive(false);
	             }
	             }
	         });
	         
	         
	       
	         
	         updateStatus();
	         
	         UcDb db=new UcDb(MainActivity.this);
	    	 db.open();
		Cursor c=db.fetchSites();
	   	 // Starts with nothing selected, so only the add icon is shown.
	   	 updateGui(0);
	   	// moveToFirst is false for an empty table, so the empty-box image shows instead of the
	   	// list.
	   	showBox(c.moveToFirst());
        c.close();
		 db.close();
	        
	         

	    }
	 
@Override
  	protected void onResume()
  	{
  		Log.i(TAG,"ONRESUME CALLED");
  	super.onResume();
  	
  	 // Rebuilds the adapter on each return to this screen, then re-reads the active flag and
  	 // whether any site row exists.
  	 refreshList();
  	 updateStatus(); 
  	 

  	 UcDb db=new UcDb(MainActivity.this);
  	 db.open();
	Cursor c=db.fetchSites();
 	
	
 	showBox(c.moveToFirst());
	    c.close();
		db.close();
  	}
	 
	   /**
	    * Shows the stored "ucupdate" flag as text and LED image; isActive, which probes the
	    * PendingIntent, is only logged here.
	    */
	   private void updateStatus()
	   {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
	    TextView stat=(TextView)findViewById(R.id.tvstatus);
	    stat.setTypeface(tf);
	    ImageView led=(ImageView)findViewById(R.id.led);
	   	boolean b=sp.getBoolean("ucupdate", false);
	    if(b)
	    {
	    stat.setText("ACTIVE");
	    led.setImageResource(R.drawable.activeled);
	    }
	    else
	    {
	    stat.setText("NOT ACTIVE");
	    led.setImageResource(R.drawable.notactiveled);
	    }
	    
	    Log.i("TAG","STATUS "+this.isActive());
	   }
	 
	   //called by the icons onclick and by the adapter (= when the user click on an item).
	   public static void updateGui(int nOfSelected)
	   {
		   
		   Log.i(TAG,"updateGui() called, nOfSelected = "+nOfSelected);
		  
		   // Example: one selected shows delete and edit, three selected show delete only, and
		   // zero restores the add icon alone.
		   if(nOfSelected !=0)
		   {
			 imgAdd.setVisibility(View.GONE);
			 imgDel.setVisibility(View.VISIBLE);
		    	 imgEdit.setVisibility(View.VISIBLE);
		    	 if(nOfSelected>1) // only one selected item could be edited
		    	 {
		    		 imgEdit.setVisibility(View.GONE);
		    	 }
		     }
		    else //restore default images
		   {
		    	 imgAdd.setVisibility(View.VISIBLE);
		    	 imgDel.setVisibility(View.GONE);
		    	 imgEdit.setVisibility(View.GONE);
		   }
		   
	   }
	  
	   /**
	    * true shows the list and false shows the placeholder image in its place; exactly one of
	    * the two is visible afterwards.
	    */
	   public static void showBox(Boolean show)
	   {
		    if(show)
		    {
		    	lv.setVisibility(View.VISIBLE);
    	        iv.setVisibility(View.GONE);
		    }
		    else
		    {
		    	lv.setVisibility(View.GONE);
	    	    iv.setVisibility(View.VISIBLE);
		    }
	   }
	   
	   private void refreshList()
	   {
		   // A new UcListAdapter replaces the old one, so the adapter field and later
		   // getSelectedItems calls refer to the new instance.
		   lv=(ListView)findViewById(R.id.listView1); 
		   adapter = new  UcListAdapter(this);
	    	lv.setAdapter(adapter);
	   }
	
	  
	   
	   /**
	    * Asks for confirmation, and only "Yes" touches the database; setCancelable(false) means
	    * one of the two buttons must be chosen.
	    */
	   private void deleteDialog(int nOfItems)
	   {
		   AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Delete "+nOfItems+" sites?")
		       .setCancelable(false)
		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	      	              
	 // The selection is read when Yes is pressed, and each entry is passed to removeData.
	 ArrayList<String>selected = adapter.getSelectedItems();
		        	   UcDb db=new UcDb(getApplicationContext());
		      		 
		     		 db.open();
		        	  for ( String tmp : selected)
			            {
				          db.removeData(tmp);
			                 }
				    	// After removal an empty result hides the list and shows the box;
				    	// updateGui(0) restores the add icon because the selection no longer
				    	// applies.
				    	Cursor cur = db.fetchSites();
				    	boolean isEmpty = !cur.moveToFirst();	
				    	db.close();
					    cur.close();
					    refreshList();
					    showBox(!isEmpty);
					    updateGui(0);
		        	 
		           }
		       })
		       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
			AlertDialog alert = builder.create();
			alert.show();
	   }
	   
	
	 
	 

/**
 * Delete icon handler: opens the confirmation dialog with the selection count, or shows a toast
 * when nothing is selected.
 */
View.OnClickListener deletehandler = new View.OnClickListener() {
	@Override
	public void onClick(View v) {
		
		ArrayList<String>selected = adapter.getSelectedItems();
   	    
		if(!selected.isEmpty())
		{
        	    int nOfItems=selected.size();
		    deleteDialog(nOfItems);
		}
		else
		{
			UcToast t=new UcToast();
    		Toast toast=t.getToast("No elements selected!!",MainActivity.this);

			toast.show();
		}
		
	}
};

	
/**
 * show=false cancels the notification. show=true posts one that reopens MainActivity, adding
 * sound, lights and vibration unless "notifysound", "notifyled" or "notifyvibrate" (each default
 * true) is false. The fixed ID lets the cancel call remove this same notification.
 */
public void notifyServiceActive(boolean show) {
	
	int NOTIFICATION_ID=43287;
	String ns = Context.NOTIFICATION_SERVICE;
	NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns); 
	
	
	if(!show)
	{
		mNotificationManager.cancel(NOTIFICATION_ID);
	}
	else
	{

		int icon = R.drawable.activealarmicon;
		CharSequence tickerText = "";
		  long when = System.currentTimeMillis();

		  Notification notification = new Notification(icon, tickerText, when);
		  
		  Context context = getApplicationContext();
		  CharSequence contentTitle = "Update Monitor active";
			  CharSequence contentText = "Tap to open";
			  Intent notificationIntent = new Intent(context, MainActivity.class);
		  PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		  notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		  
		  SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		    
		    if(sp.getBoolean("notifysound", true))
		    {
			    // |= sets each chosen default as its own bit, so any mix of the three can be
			    // combined.
			    notification.defaults |= Notification.DEFAULT_SOUND;
		    }
		    if(sp.getBoolean("notifyled", true))
		    {
		    notification.defaults |= Notification.DEFAULT_LIGHTS;
		    }
		    
		    if(sp.getBoolean("notifyvibrate", true))
		    {
		    notification.defaults |= Notification.DEFAULT_VIBRATE;
		    }
		
		   
		  mNotificationManager.notify(NOTIFICATION_ID, notification);
		
		  // Only the show branch writes the flag; the cancel handler calls setActive(false)
		  // itself.
		  setActive(show);
	}
}	
	

/**
 * commit writes synchronously, so the flag is stored before the updateStatus call that follows it
 * in the handlers.
 */
private void setActive(boolean isActive)
{
	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
	SharedPreferences.Editor editor = sp.edit();
	editor.putBoolean("ucupdate", isActive);
	editor.commit(); 
}

/**
 * FLAG_NO_CREATE makes getService return null instead of creating a PendingIntent when no matching
 * one exists, so non-null means one is registered.
 */
private boolean isActive()
{
	Intent checkIntent = new Intent(this, MyAlarmService.class);
	PendingIntent newPendingIntent = PendingIntent.getService(getBaseContext(), 0, checkIntent, PendingIntent.FLAG_NO_CREATE);
	return (newPendingIntent != null);
}

}
