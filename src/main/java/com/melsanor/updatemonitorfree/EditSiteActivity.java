/*
 * Screen for adding a site, or editing the one named by the "site" extra. onCreate fills the
 * fields from the database when editing, and the radio group switches between watching for any
 * change and looking for a given text, which drives lookForText and whether the text field shows.
 * The save button checks the URL, rejects a duplicate label (new sites only), checks connectivity
 * and then runs ProgressTask. That task fetches the page text and, if it succeeds, replaces the
 * old row when editing or inserts a new one, then closes the screen.
 */
package com.melsanor.updatemonitorfree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.melsanor.uc.utils.ExtractText;
import com.melsanor.uc.utils.UcDb;
import com.melsanor.uc.utils.UcDb.SiteMetaData;
import com.melsanor.uc.utils.UcToast;

public class EditSiteActivity extends UcActivity {
	EditText textfield;
	EditText labelfield;
	EditText urlfield;
	String TAG = "UPDATECHECKER";
	boolean lookForText;
	/**
	 * Set whenever the intent carries extras; it turns off the duplicate-label check and makes
	 * ProgressTask delete the old row before inserting.
	 */
	boolean mustUpdate = false;
    /**
     * Label of the site being edited, "" for a new one; it is also copied into the label field.
     */
    String siteToEdit = "";
    RadioButton radiofindtext;
    RadioGroup  rg;
    
    
	TextView labelCaption;
	TextView urlCaption;
	TextView checkForCaption;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.siteconf);
		
		labelCaption = (TextView) findViewById(R.id.edit1);
		urlCaption = (TextView) findViewById(R.id.edit2);
		checkForCaption = (TextView) findViewById(R.id.textView2);
		
		labelCaption.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/robotobc.ttf"));
		urlCaption.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/robotobc.ttf"));
		checkForCaption.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/robotobc.ttf"));
		
		labelCaption.setTextColor(Color.WHITE);
		urlCaption.setTextColor(Color.WHITE);
		checkForCaption.setTextColor(Color.WHITE);
		
		labelCaption.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelCaption.getTextSize()+1);
		urlCaption.setTextSize(TypedValue.COMPLEX_UNIT_PX, urlCaption.getTextSize()+1);
		checkForCaption.setTextSize(TypedValue.COMPLEX_UNIT_PX, checkForCaption.getTextSize()+1);
		
		
		textfield = (EditText) findViewById(R.id.editText2);
		labelfield  =(EditText) findViewById(R.id.EditTextLabel);
		String url = "";
		
		Bundle getXtr = getIntent().getExtras();
		
		if(getXtr != null){
			
			siteToEdit = getXtr.getString("site");
			mustUpdate = true;
			UcDb db = new UcDb(getApplicationContext());
			db.open();
			// A non-empty text-to-find means the site was saved in "contains text" mode, so that
			// mode and its text are restored.
			if(! db.getTxtToFind(siteToEdit).equals("") ){
				lookForText = true;
				Log.i(TAG,"SITE TO EDIT:"+db.getTxtToFind(siteToEdit));
				textfield.setText(db.getTxtToFind(siteToEdit)); 
			}
			url = db.getUrl(siteToEdit);
			
			db.close();
		}else{
			Log.i(TAG,"NO EXTRAS!");
		}
		
		urlfield  =(EditText) findViewById(R.id.editText1);
		labelfield.setText(siteToEdit);
		
		urlfield.setText(url);
		// lookForText has to be final before handleRadioButtons runs, because it picks the checked
		// radio button from it.
		if(!lookForText)
			textfield.setVisibility(View.GONE);
		handleRadioButtons();
		handleButton();
	}

	/**
	 * Mobile or Wi-Fi that is connected or connecting counts as online; any other state leaves
	 * status false.
	 */
	public final boolean isOnline() {
		boolean status=false;
		ConnectivityManager connec =  (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		  
		  android.net.NetworkInfo mobile = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		  android.net.NetworkInfo wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		  if ( mobile != null && (mobile.getState() == android.net.NetworkInfo.State.CONNECTED ||
		        mobile.getState() == android.net.NetworkInfo.State.CONNECTING) ||
		        wifi != null && (wifi.getState() == android.net.NetworkInfo.State.CONNECTING ||
		        wifi.getState() == android.net.NetworkInfo.State.CONNECTED) ) {
		      status= true;
		      
		    }else if ( mobile != null && mobile.getState() == android.net.NetworkInfo.State.DISCONNECTED ||
		        wifi != null && wifi.getState() == android.net.NetworkInfo.State.DISCONNECTED  ) {
		      status= false;
		  	
		   }
		  
		  return status;
		  
		 }
private void  handleButton(){
	final Button bt = (Button) findViewById(R.id.button1);
	bt.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			String urlstr = processUrl(urlfield.getText().toString().trim());
			if(processUrl(urlstr).equals("NOT_VALID")){
				UcToast t = new UcToast();
				@SuppressWarnings("static-access")
				Toast toast = t.getToast("Url is not valid or page isn't reachable", EditSiteActivity.this);
				toast.show();
				
			}
			else{
				String txtstr = "";
				if(lookForText)
					txtstr = textfield.getText().toString().trim();
				UcDb db = new UcDb(getApplicationContext());
				db.open();
				Cursor c = db.fetchSites();
				boolean isInDb = false;
				// The match ignores case and surrounding spaces, so "News " clashes with a stored
				// "news".
				final String labstr = labelfield.getText().toString().toLowerCase().trim();
				if(c.moveToFirst()){
					// Edit mode skips this scan entirely.
					if(!mustUpdate){
						int labCol = c.getColumnIndex(SiteMetaData.SITE_LABEL_KEY);
						do{
							String labcolstr = c.getString(labCol);
							if(labcolstr.toLowerCase().trim().equals(labstr)){
								isInDb = true;
								break;
							}
						}while(c.moveToNext());
					}
				}
				if(isInDb){
					db.close();
					c.close();
					UcToast t = new UcToast();
					@SuppressWarnings("static-access")
					Toast toast = t.getToast("Website already in database", EditSiteActivity.this);
					toast.show();
				}
					
				else{
					
					db.close();
					c.close();
					
					if(isOnline()){
					
					final ProgressTask pt = new ProgressTask(EditSiteActivity.this,urlstr,txtstr);
					pt.execute();
					}
						
					else{
					    UcToast t = new UcToast();
					    @SuppressWarnings("static-access")
						Toast toast = t.getToast("Please activate a network connection before", EditSiteActivity.this);
					    toast.show();	
					}
				}
					
				}
		}
	});
	
	
}
	/**
	 * The initial check follows lookForText, and the listener then keeps lookForText and the text
	 * field's visibility in step. The method always returns true.
	 */
	private boolean  handleRadioButtons(){
		
		rg = (RadioGroup) findViewById(R.id.radiogroup);
		RadioButton radiochanges = (RadioButton) findViewById(R.id.radiochanges);
		radiofindtext = (RadioButton) findViewById(R.id.radiocontaintext);
		if(!lookForText)
			radiochanges.setChecked(true);
		else
			radiofindtext.setChecked(true);
			
		rg.setOnCheckedChangeListener(new OnCheckedChangeListener() {
		
		
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch(checkedId){
			case R.id.radiochanges:
				textfield.setVisibility(View.GONE);
				lookForText = false;
				break;
				
			case R.id.radiocontaintext:
				textfield.setVisibility(View.VISIBLE);
				lookForText = true;
				break;
				
			}
		}
	});
		
		
		return true;
		
	}
	
	
	private String processUrl(String StrUrl){
		
		String ret = "";
		if(StrUrl.contains("ftp://"))
			ret = "NOT_VALID";
		
		else{
			
			if(!StrUrl.contains("http://") && !StrUrl.contains("https://")){
				StrUrl = "http://"+StrUrl;
				Log.i(TAG,"Modifyed URL: "+StrUrl);
			}
			
			String urlPattern = "^http(s{0,1})://[a-zA-Z0-9_/\\-\\.]+\\.([A-Za-z/]{2,5})[a-zA-Z0-9_/\\&\\?\\=\\-\\.\\~\\%]*";
			if(StrUrl.matches(urlPattern))
			ret = StrUrl;
			else
				return "NOT_VALID";
			
						
		}
		return ret;
	}

	/**
	 * onPreExecute shows the dialog on the UI thread, doInBackground fetches the page and writes
	 * the row, and onPostExecute dismisses the dialog and either closes the screen or shows an
	 * error.
	 */
	public class ProgressTask extends AsyncTask<String, String, String> {

	    private ProgressDialog dialog;
	    private String url;
	    private Activity activity;

	    
	    
	    public ProgressTask (Activity act, String urlstr, String txt){
	    	this.activity = act;
	    	this.url = urlstr;
	    	this.dialog = new ProgressDialog(this.activity);
	    }
	    
	    @Override
	    protected void onPreExecute() {
	        dialog.setMessage("Creating site...");
	        dialog.show();
	    }

	    @Override
	    protected String doInBackground(final String... args) {
	    	
	    	
	    	ExtractText et;
	        try {	
	    		// Any exception while building ExtractText ends the task with "ERROR" before the
	    		// database is touched.
	    		et = new ExtractText(url);
	    	
	    	}catch(Exception e) {
	    		e.printStackTrace();
	    		return "ERROR";
	    	}
	    	
	        try {	
	    		Thread.sleep(1500);
	    		
	    	}catch(InterruptedException e) {
	    		e.printStackTrace();
	    	}
	    	String message = "";
	        // Null or empty page text counts as failure, and nothing is removed or inserted, so an
	        // edited site keeps its old row.
	        if(et.getText() == null){
	        	message = "ERROR";
	        }else if(et.getText().equals("")){
	        	message = "ERROR";
	        }
	    	else{
	    	String actualtxt = et.getText();
	    	UcDb db = new UcDb(getApplicationContext());
	    	db.open();
	    	// Editing removes the old row and inserts a new one instead of calling update, so the
	    	// label itself can change.
	    	if(mustUpdate)
	    		db.removeData(siteToEdit);
	    	// Text-to-find is saved only in "contains text" mode; otherwise "" is stored, which
	    	// onCreate later reads as change-watching mode.
	    	if(textfield.getText() != null && radiofindtext.isChecked()){
	    		db.insertData(labelfield.getText().toString(),processUrl(url),actualtxt,textfield.getText().toString().trim(),false);
	    	}
	    	else
	    		db.insertData(labelfield.getText().toString(),processUrl(url),actualtxt,"",false);
	    	db.close();
	    }
	        
	    return message;
		}

	    @Override
	    protected void onPostExecute(final String message) {
	    	
	    	Log.i(TAG,"MESSAGE: "+message);
	    	
	    	
	        if (dialog.isShowing()) {
	            dialog.dismiss();
	        }
	        
	        // "ERROR" keeps the screen open with a toast, and the "" returned on success closes
	        // it.
	        if(message.equals("ERROR")){
	        	UcToast uc = new UcToast();
	        	@SuppressWarnings("static-access")
				Toast toast = uc.getToast("Unable to create website, please check your input", EditSiteActivity.this);
	            toast.show();
	        }else{
	        	finish();
	        }
	        
	    }

}
}
