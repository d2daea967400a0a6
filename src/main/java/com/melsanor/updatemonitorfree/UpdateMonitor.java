package com.melsanor.updatemonitorfree;

import android.app.Application;

/**
 * This class is an application itself
 * here it is defined the trial the pro dual-version
 */
public class UpdateMonitor extends Application {
	
	
	/**
	 * Defaults to trial and is not persisted, so every process start begins as trial.
	 */
	private boolean trialversion = true; //Set it false for pro version 
	
	public boolean isTrialversion() {
		return trialversion;
	}
	public void setTrialversion(boolean trialversion) {
		this.trialversion = trialversion;
	}
	
	
}
