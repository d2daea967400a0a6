/*
 * Exports every row of the sites table to sites.xml at the root of external storage and imports
 * that file back into the table. writeXml reads the rows through getSites and writes a sites
 * element holding one site element per row, with label, url, txttofind and content children. parse
 * reads the same tag names back with DOM, and loadFromXml turns each parsed site into a new row.
 * Failures are shown to the user as toasts and logged instead of being thrown.
 */
package com.melsanor.uc.utils;

import android.app.Activity;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.melsanor.uc.utils.UcDb.SiteMetaData;
import com.melsanor.updatemonitorfree.Site;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class XmlManager {
	static String filename = "sites.xml";
	static String TAG = "UPDATECHECKER";
	
	
	/**
	 * When the table is empty, only a toast is shown and no file is touched.
	 */
	public static void writeXml(Activity activity){
		
		ArrayList<Site> sites = getSites(activity);
		if(sites.isEmpty()){
			@SuppressWarnings("static-access")
			Toast toast = new UcToast().getToast("List of sites is empty!", activity);
			toast.show();
			
		}else{
			// A failing createNewFile is only logged; the FileOutputStream below still tries to
			// open the path and replaces any earlier content.
			File newxmlfile = new File(Environment.getExternalStorageDirectory() +"/" + filename);
			try{
				newxmlfile.createNewFile();
			}catch(IOException e){
				Log.e(TAG, "exception in createNewFile() method");
			}
			
			// If opening fails, fileos stays null and the error only shows up when the serializer
			// tries to write.
			FileOutputStream fileos = null;        
			try{
				fileos = new FileOutputStream(newxmlfile);
			}catch(FileNotFoundException e){
				Log.e(TAG, "can't create FileOutputStream");
			}
			
			XmlSerializer serializer = Xml.newSerializer();
			try {
				serializer.setOutput(fileos, "UTF-8");
				serializer.startDocument(null, true);
				serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
				serializer.startTag(null, "sites");
				// The tag names written here have to match the ones parse looks up: site, label,
				// url, txttofind and content.
				for (Site site : sites) {
				serializer.startTag(null, "site");
				serializer.startTag(null, "label");
				serializer.text(site.getLabel());
				serializer.endTag(null, "label");
				serializer.startTag(null, "url");
				serializer.text(site.getUrl());
				serializer.endTag(null, "url");
				serializer.startTag(null, "txttofind");
				serializer.text(site.getTxttofind());
				serializer.endTag(null, "txttofind");
				serializer.startTag(null, "content");
				serializer.text(site.getHtmlcontent());
				serializer.endTag(null, "content");
				serializer.endTag(null, "site");
				}
				serializer.endTag(null, "sites");
				serializer.endDocument();
				serializer.flush();
				// The stream is closed here on success; the catch block closes it on any failure
				// along the way.
				fileos.close();
				UcToast uct = new UcToast();
				Toast toast = uct.getToast(filename+" has been saved to SD card", activity);
				toast.show();
			} catch (Exception e) {
				Log.e("Exception","error occurred while creating xml file");
				try{
					if(fileos != null) fileos.close();
				}catch(IOException ce){
					Log.e(TAG, "can't close FileOutputStream");
				}
				UcToast uct = new UcToast();
				Toast toast = uct.getToast("An error occurred", activity);
				toast.show();
			}
			
		}
		
	}
	
	
	
	/**
	 * Opens and closes its own UcDb connection and looks up the column indexes once, before
	 * walking the cursor.
	 */
	private static ArrayList<Site> getSites(Activity activity) {
		ArrayList<Site> sites = new ArrayList<Site>();
		
		UcDb db = new UcDb(activity);
		db.open();
		Cursor cursor = db.fetchSites();
		int labCol = cursor.getColumnIndex(SiteMetaData.SITE_LABEL_KEY);
		int urlCol = cursor.getColumnIndex(SiteMetaData.SITE_URL_KEY);
		int txtToFindCol  = cursor.getColumnIndex(SiteMetaData.SITE_TEXT_TO_FIND_KEY);
		int contentCol = cursor.getColumnIndex(SiteMetaData.SITE_TEXT_KEY);
		
	
		if(cursor.moveToFirst()){
			do{
				Site site = new Site();
				site.setLabel(cursor.getString(labCol));
				site.setUrl(cursor.getString(urlCol));
				site.setTxttofind(cursor.getString(txtToFindCol));
				site.setHtmlcontent(cursor.getString(contentCol));
				sites.add(site);
			}while(cursor.moveToNext());
			}
		db.close();
		cursor.close();
		
		return sites;
	}



	/**
	 * Returns an empty list when the file is missing. If an exception stops the loop partway, the
	 * sites added before it are still returned, after an error toast.
	 */
	public static  ArrayList<Site> parse(Activity activity){
		ArrayList<Site> results = new ArrayList<Site>();
		
        try{
        	File file = new File(
					Environment.getExternalStorageDirectory() +"/"+filename);
        	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        	// the file lives on shared storage, so entity references are not expanded
        	dbf.setExpandEntityReferences(false);
        	DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(file);
            // Normalizing merges adjacent text nodes, so item(0) below holds an element's whole
            // text.
            doc.getDocumentElement().normalize();
           	System.out.println ("Root element " + doc.getDocumentElement().getNodeName());
          	NodeList siteList = doc.getElementsByTagName("site");
           	for (int s = 0; s < siteList.getLength(); s++) {

           		Site aSite = new Site();
           		
           		Node siteNode = siteList.item(s);
           		if (siteNode.getNodeType() == Node.ELEMENT_NODE){
           			Element siteElement = (Element) siteNode;
           			NodeList labelList = siteElement.getElementsByTagName("label");
           			// Label and url must each have a text child; an empty <label/> makes item(0)
           			// null and ends the whole parse in the generic catch.
           			Element labelElement = (Element) labelList.item(0);
           			NodeList labelNodes = labelElement.getChildNodes();
           			System.out.println("Label: "  + labelNodes.item(0).getNodeValue());
           			aSite.setLabel(labelNodes.item(0).getNodeValue());
           			NodeList urlList = siteElement.getElementsByTagName("url");
           			Element urlElement = (Element) urlList.item(0);
           			NodeList urlNodes = urlElement.getChildNodes();
           			System.out.println("url : " + urlNodes.item(0).getNodeValue());
           			// Only the URL is trimmed; the label is kept exactly as read.
           			aSite.setUrl(urlNodes.item(0).getNodeValue().trim());
           			
           			NodeList txtToFindList = siteElement.getElementsByTagName("txttofind");
           			
           			Element txtToFindElement = (Element) txtToFindList.item(0);
           					
           				
           			NodeList txtToFindNodes = txtToFindElement.getChildNodes();
           			
           			// An empty txttofind element has no child nodes, so "" is stored instead,
           			// which keeps the NOT NULL column satisfied.
           			if(txtToFindNodes.getLength() != 0){
           				System.out.println("Txttofind : " + txtToFindNodes.item(0).getNodeValue());
           				aSite.setTxttofind(txtToFindNodes.item(0).getNodeValue());
           			}else{
           				aSite.setTxttofind("");
           			}
           			
           			Element contentElement = (Element) siteElement.getElementsByTagName("content").item(0);
           		
           			NodeList contentNodes = contentElement.getChildNodes();
           			// Same empty-element handling for content as for txttofind.
           			if(contentNodes.getLength() != 0){
           				System.out.println("Content : " + contentNodes.item(0).getNodeValue());
           				aSite.setHtmlcontent(contentNodes.item(0).getNodeValue());
           					
           			}
           		else{
           			aSite.setHtmlcontent("");
           			}

          			}
           		results.add(aSite);
           		}
        }catch (FileNotFoundException e) {
			e.printStackTrace();
			UcToast uct = new UcToast();
			Toast toast = uct.getToast("No file "+filename+" found", activity);
			toast.show();
			
			
		}catch (Exception e) {
			e.printStackTrace();
			UcToast uct = new UcToast();
			Toast toast = uct.getToast("An error occurred", activity);
			toast.show();
			
			
		}
        
        return results;
	}



	/**
	 * Every parsed site is inserted with update=false, so importing a label that already exists
	 * adds a second row rather than replacing the first.
	 */
	public static void loadFromXml(Activity activity) {
		UcDb db = new UcDb(activity);
		db.open();
		ArrayList<Site> sites = parse(activity);
		for(Site site : sites){
			db.insertData(site.getLabel(), site.getUrl(), site.getHtmlcontent(), site.getTxttofind(), false);
		}
		db.close();
	}
}
