/*
 * Shows the preference screen from R.xml.settings and keeps the "ucinterval" summary readable. In
 * the trial build it locks autostart off, and on any preference change it forces the interval back
 * to 3600 unless it is 600 or 3600 seconds. The change listener is registered only between
 * onResume and onPause.
 */
package com.melsanor.updatemonitorfree;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.melsanor.uc.utils.UcToast;

/**
 * 
 * Class to manage the settings of the application.
 * 
 * 
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{
	ListPreference mListPreference ;
	CheckBoxPreference autostart;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		
		mListPreference=(ListPreference)getPreferenceScreen().findPreference("ucinterval");
		mListPreference.setSummary(processValue(mListPreference.getValue()));
		autostart=(CheckBoxPreference)getPreferenceScreen().findPreference("autostart");
		// In the trial build autostart is disabled and unchecked, so it cannot be switched on
		// here.
		if(((UpdateMonitor)this.getApplicationContext()).isTrialversion())
		{
			autostart.setEnabled(false);
			autostart.setSummary("Start monitor on boot (only PRO)");
			autostart.setChecked(false);
			
		}
		  
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		// The summary is refreshed here because the value may have changed while this screen was
		// paused.
		mListPreference.setSummary(processValue(mListPreference.getValue()));
		getPreferenceScreen().getSharedPreferences()
		.registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
		.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		
		// Runs for any key, but only the interval is checked. setValue("3600") fires this listener
		// again, and that second call passes the check and updates the summary.
		if(((UpdateMonitor)this.getApplicationContext()).isTrialversion() && Integer.parseInt(mListPreference.getValue())!=600 
				&& Integer.parseInt(mListPreference.getValue())!=3600)
		{
			UcToast t=new UcToast();
    		Toast toast=t.getToast("Free version supports only intervals of 10 mins or 1 hours",SettingsActivity.this);
			toast.show();
			this.mListPreference.setValue("3600");
		}
		else{
		mListPreference.setSummary(processValue(mListPreference.getValue()));
		}
	}
	
	 private CharSequence processValue(String value){
	    int val=Integer.parseInt(value);
	    // Integer division: 45 gives "45 seconds", 600 gives "10 minutes", and 5400 gives "1
	    // hours".
	    if(val<60){
	      return val+" seconds";
	    }
	    if(val >=3600){
		  return val/3600+" hours";
	    }
	    else {
	      return val/60+" minutes";
	    }
	  }

}
