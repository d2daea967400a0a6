/*
 * List adapter that reads every site label from UcDb once, in the constructor, and shows each as a
 * row with a checkbox. Checked rows are tracked in a list of label strings rather than positions.
 * Each check change reports the new selection count to MainActivity.updateGui. getItem and
 * getItemId both return the row position, and getSite gives the label.
 */
package com.melsanor.updatemonitorfree;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melsanor.uc.utils.UcDb;

import java.util.ArrayList;

public class UcListAdapter extends BaseAdapter {
	
	/**
	 * Static, so it is shared by all instances and replaced by each new constructor call.
	 */
	private static LayoutInflater inflater=null;
	String TAG = "UPDATECHECKER";
	private ArrayList<String> websites = new ArrayList<String>();
	private ArrayList<String> selected = new ArrayList<String>();
	Typeface tf;
	Context context;

	  public UcListAdapter(Context ctx) {
		  tf= Typeface.createFromAsset(ctx.getAssets(), "fonts/robotobc.ttf");
		  context = ctx;
		  UcDb mDb = new UcDb(ctx.getApplicationContext());
	      mDb.open();
	      Cursor sitesCursor = mDb.fetchSites();
			int labCol = sitesCursor.getColumnIndex("label");
			inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		  	// Loop on cursor and add site labels
				if (sitesCursor.moveToFirst()) {
			         do {
			            // Labels are appended in cursor order. An empty cursor skips the loop and
			            // leaves getCount at 0.
			            websites.add(sitesCursor.getString(labCol));
			            			            
			         }while (sitesCursor.moveToNext());
			     }
				mDb.close();
				sitesCursor.close();
	  }

	@Override
	public int getCount() {
		return websites.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position, not the label.
		return position;
	}
	

	public String getSite(int position){
		return websites.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Returns the live field, so changes made by callers alter the adapter's selection.
	 */
	public ArrayList<String> getSelectedItems(){
		return selected;
	}
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View vi= convertView;
		// A recycled row is reused as is, so every widget state below must be reset for the new
		// position.
		if (convertView==null)
		{
			vi = inflater.inflate(R.layout.listitem, parent, false);
		}
		final TextView title=(TextView)vi.findViewById(R.id.wslabel);
		title.setTypeface(tf);
		title.setText(websites.get(position));
		title.setTypeface(Typeface.createFromAsset(vi.getContext().getAssets(),
			    "fonts/Robotoregular.ttf"));
    
		CheckBox chkbt = (CheckBox)vi.findViewById(R.id.checkBox1);
		// The old listener is cleared first; otherwise setChecked on a recycled row would fire it
		// and add or remove the previous row's label.
		chkbt.setOnCheckedChangeListener(null);
		// Check state is found by label text, so two rows with the same label share one check
		// state.
		chkbt.setChecked(selected.contains(websites.get(position)));
		  chkbt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {		
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The contains test keeps each label in selected at most once.
				if(isChecked&& !selected.contains(websites.get(position))) {
					selected.add(websites.get(position));
					Log.i(TAG,"ADDED TO SELECTION"+websites.get(position));
				}
				if(!isChecked && selected.contains(websites.get(position))) {
					selected.remove(websites.get(position));
					Log.i(TAG,"DELETED FROM SELECTION "+websites.get(position));
				}
				
				int nOfSelected = selected.size();
				MainActivity.updateGui(nOfSelected);				
			}

			
		});
		  
		
		  
		
		  
		  
		  
		  
	    return vi;
	}
	
	
}
