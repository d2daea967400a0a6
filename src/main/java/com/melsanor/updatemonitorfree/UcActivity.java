/*
 * Base activity that builds the options menu and handles its items. Which menu is inflated, and
 * whether list load and save are allowed, both depend on isTrial, which reads the flag held by the
 * UpdateMonitor application object. Settings open only while the "ucupdate" preference is false.
 * Loading a list restarts MainActivity.
 */
package com.melsanor.updatemonitorfree;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.melsanor.uc.utils.UcToast;
import com.melsanor.uc.utils.XmlManager;

public class UcActivity extends Activity{

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		
		// Trial builds get menu_app and all others get menu_pro, so the ids handled below may not
		// all appear in every menu.
		if(isTrial()) inflater.inflate(R.menu.menu_app, menu);
		else inflater.inflate(R.menu.menu_pro, menu);		
		return true;
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean ret=true;
		switch (item.getItemId()) {
			case  R.id.prefs:
				//We can't allow user to change settings
				//while a monitoring service is running
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				// The preference defaults to false, so settings open when it was never written.
				if(prefs.getBoolean("ucupdate", false)){
					Toast toast = new UcToast().getToast("Please stop monitor before", this);
				    toast.show();
				}else{
					Intent intent = new Intent(this, SettingsActivity.class);
					startActivity(intent);
				}
				
				break;
			case  R.id.pro:
				Intent intent2 = new Intent(Intent.ACTION_VIEW, 
						Uri.parse("https://play.google.com/store/apps/details?id=com.melsanor.updatemonitor"));
				// NO_HISTORY keeps the launched view off the back stack once the user leaves it.
				intent2.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				startActivity(intent2);
				break; 
			case  R.id.load:
				if(isTrial()){
					Toast toast = new UcToast()
					.getToast("You can't load site lists in free version, try PRO!", this);
					toast.show();
				}else {
					// After loading, a new MainActivity is started and finish() drops this one, so
					// Back does not return to the pre-load screen.
					XmlManager.loadFromXml(this);
					Intent intent3 = new Intent(this, MainActivity.class);
					startActivity(intent3);
					finish();
				}
				break; 
			case  R.id.save:				
				if(isTrial()){
					Toast toast = new UcToast()
					.getToast("You can't save site lists in free version, try PRO!", this);
					toast.show();
				}
				else XmlManager.writeXml(this);
				break; 
			
			default:
			{
				// Items not matched above go to the superclass, whose result is returned; every
				// handled item returns true.
				ret = super.onOptionsItemSelected(item);
				break;
			}
		
		}
		 
		 return ret;
	}
	
	/**
	 * The cast throws ClassCastException unless the manifest's application class is UpdateMonitor.
	 */
	protected boolean isTrial(){
		return ((UpdateMonitor)getApplicationContext()).isTrialversion();
	}
}
