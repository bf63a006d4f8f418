package com.lanmenix.RSUtils;

import android.os.Bundle;

import java.util.Locale;

public class GamesClass  extends PromoWebViewClass {
	
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, which starts the timeout that later shows this text.
		timeOutString = getResources().getString(R.string.timeout_string_games_1);
	    super.onCreate(savedInstanceState);
	   
	    //get the users locale
		Locale current = Locale.getDefault();
	    // Only the first two characters are kept, so "en_US" requests index.en.html.
	    String localeString = current.toString().substring(0,2);

	    //build the url with the locale
	   	url = "https://promo.example/ios/promo/android/index."+localeString+".html";
	   	//trigger webview
	    pageWebView.loadUrl(url);
	   	
	}
	
}
