/*
 * Builds a Toast set to the long duration whose custom view is inflated from toastlayout, with the
 * given text put in its text view; the caller decides when to show it.
 */
package com.melsanor.uc.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.melsanor.updatemonitorfree.R;

/**
 * The toast every screen shows, with its view from layout toastlayout.
 */
public class UcToast {

	public static Toast getToast(String text, Context ctx){
		// Inflated with a null parent, because a toast view has no parent to attach to.
		View layout = LayoutInflater.from(ctx).inflate(R.layout.toastlayout, null);
		TextView tv = (TextView) layout.findViewById(R.id.text);
		tv.setText(text);
		Toast toast = new Toast(ctx);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		return toast;
	}
}
