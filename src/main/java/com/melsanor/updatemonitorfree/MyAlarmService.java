/*
 * Runs one round of site checks each time the repeating alarm starts the service. When mobile or
 * Wi-Fi is connected or connecting, onStart launches DownloadFilesTask, which walks every stored
 * site on a background thread and fetches its current text with ExtractText. When that text
 * changed and still contains the site's search text, the task stores it and posts a notification
 * that opens the URL. The database and cursor opened in doInBackground are closed in
 * onPostExecute.
 */
package com.melsanor.updatemonitorfree;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.melsanor.uc.utils.ExtractText;
import com.melsanor.uc.utils.UcDb;

/**
 * 
 * Class holding the periodic task
 * 
 *
 */
public class MyAlarmService extends Service {
		
	 
	 int count=0; 
	 String TAG="UPDATECHECKER";
	 static boolean started=false;
	
	@Override
	public void onCreate() {
		
		Log.i(TAG,"CREATE");
		
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG,"BIND");
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG,"DESTROY");
	}


	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		  Log.i(TAG,"START");
		  if(isOnline())
		  {
			  new DownloadFilesTask().execute("", "","");
		  } 
		  
	}
	
	/**
	 * Using url.hashCode() as the notification ID gives each URL its own notification, and a later
	 * change to the same URL replaces that one instead of adding another.
	 */
	private void notifyChange(String url) {
			
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns); 
		int icon = R.drawable.notification_icon;
		CharSequence tickerText = "Site updated!";
		  long when = System.currentTimeMillis();

		  Notification notification = new Notification(icon, tickerText, when);
		  
		  Context context = getApplicationContext();
		  CharSequence contentTitle = "Update Monitor";
			  CharSequence contentText = url+" was updated! Tap to visit";
			  // ACTION_VIEW on the parsed URL lets the system pick an app to open it when the
			  // notification is tapped.
			  Intent notificationIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
		  PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		  notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		  
		  SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		    
		    if(sp.getBoolean("notifysound", true))
		    {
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
		
		   
		  int NOTIFICATION_ID=url.hashCode();
		  mNotificationManager.notify(NOTIFICATION_ID, notification);

			
		}
	
	
	private class DownloadFilesTask extends AsyncTask<String, String, String> 
	{
		
		
		/**
		 * Kept as fields so onPostExecute can close what doInBackground opened.
		 */
		UcDb db;
		Cursor c;
	
		@Override
		protected String doInBackground(String ... s) {
	
			String res="";
			
			db=new UcDb(getApplicationContext());
    		 
    		 db.open();
    		 c=db.fetchSites();
	
    		 if (c.moveToFirst())
    		    {
				 
     	        do {
     	        	
                      int urlCol=c.getColumnIndex("url");
                      int textCol=c.getColumnIndex("text");
                      int labelCol=c.getColumnIndex("label");
                      int textToFindCol=c.getColumnIndex("texttofind");
                      
                     
                      String storedText=c.getString(textCol);
                      String urlcolstr =c.getString(urlCol);
                      String txttofind =c.getString(textToFindCol);
                      String lab=c.getString(labelCol);
                       
           // A fetch failure skips the row; continue inside a do-while jumps to the while
           // condition, so moveToNext still advances.
           try{
            ExtractText et=new ExtractText(urlcolstr);
            res=et.getText();  
           }
           catch(Exception e)
           {
            e.printStackTrace();
            Log.i(TAG,"Code (1) Skip check of : "+urlcolstr+" an error occurred");
            continue;
           }
	
           // Blank text is treated as a failed fetch and leaves the stored text untouched.
           if(res.trim().equals("")) {
        	   Log.i(TAG,"Code (2) Skip check of : "+urlcolstr+" an error occurred");
	            	   
		}
	else if(!res.equals(storedText) && res.contains(txttofind))
	 {
		
		// A change counts only if the text differs from the stored one and contains texttofind:
		// stored "A", fetched "B" and texttofind "B" is stored and notified.
		Log.i(TAG,"Changes for "+urlcolstr+" WAS: "+storedText+"NOW IS: "+res);
		try{
			// Saves the new text with the flag true; an exception ends the whole round with
			// "ERROR", leaving later rows for the next alarm.
			db.insertData(lab,urlcolstr,res,txttofind,true);
		}
		catch(Exception e)
		{
			
			e.printStackTrace();
			return "ERROR";
		}
	
	notifyChange(urlcolstr);
	}
	else
	 {
		 Log.i(TAG, "NO changes for "+urlcolstr);
	 }
	
	 
	  } while (c.moveToNext());
	    	
     }
	
    
    Log.i(TAG, ""+res);
	    	// onPostExecute ignores the result and only closes resources.
	    	return "";
	    }
	

		@Override
		protected void onPostExecute(String result) {
	    	
	    	// Runs on the main thread after doInBackground, including after the "ERROR" return.
	    	db.close();
			c.close();
			
		}
	
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG,"BIND");
		return super.onUnbind(intent);
	}
	
	
	 public final boolean isOnline() {
	        ConnectivityManager connec =  (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
	        // Only mobile and Wi-Fi are looked at, and connecting counts as online. Every
	        // other state returns false.
	        NetworkInfo mobile = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	        NetworkInfo wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	        // getNetworkInfo can return null when the device lacks that network type, hence the
	        // null checks.
	        if ( mobile != null && (mobile.getState() == NetworkInfo.State.CONNECTED ||
	        		mobile.getState() == NetworkInfo.State.CONNECTING) ||
	        		wifi != null && (wifi.getState() == NetworkInfo.State.CONNECTING ||
	        		wifi.getState() == NetworkInfo.State.CONNECTED) ) {
	        	 
	                return true;
	        }  else if (
	        		mobile != null && mobile.getState() == NetworkInfo.State.DISCONNECTED ||
	        		wifi != null && wifi.getState() == NetworkInfo.State.DISCONNECTED ) {
	        }
	           return false;
	    }

	 
}
