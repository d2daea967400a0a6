package com.melsanor.uc.utils;

import java.io.IOException;

import org.jsoup.Jsoup;

/**
 * Fetches a page and keeps its text, without the HTML markup.
 */
public class ExtractText {
	private String text;

	public ExtractText(String url) throws IOException{
		text = Jsoup.connect(url).get().text();
	}

	public String getText(){
		return text;
	}
}
