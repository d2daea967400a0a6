/*
 * Plain holder of one site's label, URL, text to find and page content, where each field has a
 * getter and a setter that stores the value without checks.
 */
package com.melsanor.updatemonitorfree;

/**
 * A stored site, as XmlManager writes and reads it.
 */
public class Site {
	private String label;
	private String url;
	private String txttofind;
	private String htmlcontent;

	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getTxttofind() {
		return txttofind;
	}
	public void setTxttofind(String txttofind) {
		this.txttofind = txttofind;
	}
	public String getHtmlcontent() {
		return htmlcontent;
	}
	public void setHtmlcontent(String htmlcontent) {
		this.htmlcontent = htmlcontent;
	}
}
