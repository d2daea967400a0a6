/*
 * When a broadcast arrives and the "autostart" preference is on (it counts as on when unset), it
 * schedules a repeating wake-up alarm that starts MyAlarmService. The first run is three seconds
 * from now, and the interval comes from the "ucinterval" preference in seconds.
 */
package com.melsanor.updatemonitorfree;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.Calendar;

public class BootReceiver extends BroadcastReceiver {

	
	@Override
	public void onReceive(Context ctx, Intent intent) {
		
		// CHECK IF AUTOSTART IS SET TO TRUE BEFORE ASSUME SERVICE SHOULD BE STARTED ON BOOT
		if(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("autostart", true)){
			
			Intent myIntent = new Intent(ctx, MyAlarmService.class );
	        // The same intent with request code 0 gives a matching PendingIntent, so setRepeating
	        // replaces any alarm set earlier with it instead of adding another.
	        PendingIntent pendingIntent = PendingIntent.getService(ctx, 0, myIntent, 0);
	        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
	        Calendar calendar = Calendar.getInstance();
	        calendar.setTimeInMillis(System.currentTimeMillis());
	        calendar.add(Calendar.SECOND, 3);
	        
	        // The interval is stored as a string of seconds and turned into milliseconds below,
	        // e.g. the default "3600" gives 3,600,000 ms, one hour. A value that isn't an integer
	        // makes parseInt throw.
	        final String value = PreferenceManager.getDefaultSharedPreferences(ctx).getString("ucinterval","3600");
	        
	        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), Integer.parseInt(value)*1000, pendingIntent);
	        
	        Toast.makeText(ctx, "Start Alarm, check every"+Integer.parseInt(value)+"seconds",Toast.LENGTH_LONG).show();	
		}
		
	}
}
