package com.lanmenix.RSUtils;

import android.os.Bundle;

import java.util.Locale;

public class NewsClass extends PromoWebViewClass {

    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, which starts the timeout that later shows this text.
        timeOutString = getResources().getString(R.string.timeout_string_news_1);
        super.onCreate(savedInstanceState);
        
        //get the locale to provide translated page
        Locale current = Locale.getDefault();
        // Only the first two characters are kept as the language, so "fr_FR" requests
        // news.fr.html.
        String localeString = current.toString().substring(0,2);
        
        //build the url string with the locale
        url = "https://promo.example/ios/promo/android/news."+localeString+".html";
        
        //load the url
        pageWebView.loadUrl(url);
    }
}
