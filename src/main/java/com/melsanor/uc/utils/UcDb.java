/*
 * Keeps a list of watched sites in one SQLite table, where each row holds a label, a URL, the
 * stored page text and a text to look for. The constructor only prepares the helper, so open()
 * must run before any query and close() after. The label lookups walk every row through fetchSites
 * and compare labels in Java. insertData either adds a row or rewrites the rows whose label
 * matches, and removeData deletes by label.
 */
package com.melsanor.uc.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class UcDb {
	
	/**
	 * All four text columns are NOT NULL, so the database rejects a row that has a null in any of
	 * them.
	 */
	private static final String SITE_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS sites (_id integer primary key autoincrement, "
			+ "label text not null, "
			+ "url text not null, " 
			+ "text text not null, " 
			+ "texttofind text not null);";
		
			
	DbHelper mDbHelper;
	SQLiteDatabase mDb;
	private static final String DB_NAME = "sitesdb";
	private static final int DB_VERSION = 1;
	String TAG = "UPDATECHECKER";
	Context mContext;
	
	
	public UcDb(Context ctx){
		this.mContext = ctx;
		mDbHelper = new DbHelper(mContext,DB_NAME,null,DB_VERSION);
		
	}
	public void open(){
		// mDb stays null until this runs, and every query and close() below goes through it.
		mDb = mDbHelper.getWritableDatabase();
	}
	
	public void close(){
		mDb.close();
	}
	
	
	/**
	 * Scans the whole table, so when several rows share the label the last match wins. It returns
	 * "" when nothing matches or the table is empty.
	 */
	public String getTxtToFind(String label){
		
		String result = "";
		Cursor c = fetchSites();
		if(c.moveToFirst()){
			do{
				int labCol = c.getColumnIndex(SiteMetaData.SITE_LABEL_KEY);
				int txtToFindCol  = c.getColumnIndex(SiteMetaData.SITE_TEXT_TO_FIND_KEY);
				String labindb = c.getString(labCol);
				if(labindb.equals(label))
					result =   c.getString(txtToFindCol);
			}while(c.moveToNext());
			
		}
		c.close();
		return result;
	}
	
	/**
	 * Same scan as getTxtToFind, returning the URL of the last row whose label matches exactly
	 * (case-sensitive), or "".
	 */
	public String getUrl(String label){
		String result = "";
		Cursor c = fetchSites();
		if(c.moveToFirst()){
			do{
				int labCol = c.getColumnIndex(SiteMetaData.SITE_LABEL_KEY);
				int urlCol  = c.getColumnIndex(SiteMetaData.SITE_URL_KEY);
				String labindb = c.getString(labCol);
				if(labindb.equals(label))
					result = c.getString(urlCol);
			}while(c.moveToNext());
			
		}
		c.close();
		return result;
	}
	
	public void insertData(String label, String url, String txt, String txttofind, boolean update){
		ContentValues cv = new ContentValues();
		cv.put(SiteMetaData.SITE_TEXT_KEY,txt);
		cv.put(SiteMetaData.SITE_URL_KEY, url);
		cv.put(SiteMetaData.SITE_TEXT_TO_FIND_KEY, txttofind);
		
		// On update the label is left out of cv, so it never changes, and every row with exactly
		// that label gets the new text, URL and text-to-find.
		if(!update){
			cv.put(SiteMetaData.SITE_LABEL_KEY,label);
			mDb.insert(SiteMetaData.SITES_TABLE, null, cv);
		}else{
			
			int updatedrows = mDb.update(SiteMetaData.SITES_TABLE, cv, SiteMetaData.SITE_LABEL_KEY+"=?", new String[]{String.valueOf(label)});
			Log.i(TAG,"Updated "+updatedrows+"rows");
			
		}
		
	}
	
	public Cursor fetchSites(){
		return mDb.query(SiteMetaData.SITES_TABLE, null, null, null, null, null, null);
	}

	
	/**
	 * Returns how many rows matched the label, which is 0 when none did.
	 */
	public int removeData(String label) {
		int nof = mDb.delete(SiteMetaData.SITES_TABLE,SiteMetaData.SITE_LABEL_KEY+"=?", new String[]{String.valueOf(label)});
	
		Log.i(TAG,"DELETED "+nof+"ROWS");
		return nof;
	}
	
	
	
	public static class SiteMetaData{
		public static final String SITE_LABEL_KEY = "label";
		public static final String SITE_URL_KEY = "url";
		public static final String SITE_TEXT_KEY = "text";
		public static final String SITES_TABLE = "sites";
		public static final String ID = "_id";
		public static final String SITE_TEXT_TO_FIND_KEY = "texttofind";
		
	}

	
private class DbHelper extends SQLiteOpenHelper{

	public DbHelper(Context context, String name, CursorFactory factory,
			int version) {
		super(context, name, factory, version);

	}

	/**
	 * Runs only when the database file does not exist yet; IF NOT EXISTS also makes a repeated run
	 * harmless.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		db.execSQL(SITE_TABLE_CREATE);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
}
