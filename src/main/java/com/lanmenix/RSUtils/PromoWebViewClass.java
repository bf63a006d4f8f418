package com.lanmenix.RSUtils;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Base page for the tabs. Subclasses set timeOutString before calling onCreate and set url and
 * load it afterwards. If the page does not call loadcomplete within 30 seconds, the timeout layout
 * with a retry button replaces the WebView.
 */
public class PromoWebViewClass extends Activity{
	
    TimerTask timeOutTask;
    Timer timeOutTimer;
    TextView timeOutText;
    RelativeLayout rl;
    View timeOutLayout;
    View newTimeOutLayout;
    /**
     * 0 lets the timeout screen appear; any other value suppresses it, even for a task already
     * queued.
     */
    int timeOutDisabled;
    String timeOutString;
    String url;
    View mainLayout;
    WebView pageWebView;

    //keeps the promo pages' links inside the webview
    class PromoWebClient extends WebViewClient {
    }

    //deactivate the timeout timer
    public void onPageSuccess(){
        // Both are cancelled so the pending task cannot show the timeout after the page reported
        // success.
        timeOutTimer.cancel();
        timeOutTask.cancel();
        
        Log.i("Promo", "timer canceled");
        
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    		LayoutInflater factory = getLayoutInflater();
    		
    		//set the layouts
    		mainLayout = factory.inflate(R.layout.webview_layout, null);
    		newTimeOutLayout = factory.inflate(R.layout.timeout_layout, null);
			//set the layout as main
    		setContentView(mainLayout);
            //get the webview ID            
	        pageWebView= findViewById(R.id.newswebview);
	        //clear webview cache
	        pageWebView.clearCache(true);
	        //add js interface, this is a bridge to call a function from js
	        pageWebView.addJavascriptInterface(new promoJavaScriptInterface(this, this), "Android");
	        //enable js on the page
	        pageWebView.getSettings().setJavaScriptEnabled(true);
	        //create a new webviewclient
	        pageWebView.setWebViewClient(new PromoWebClient());
	   
	        timeOutLayout = rl; 
	        timeOutDisabled = 0;
	        //create a time out to be called if a page doesn't load within the timeout
	        timeOutTask = new TimerTask() {
	    		
		        public void run() {
	                // TimerTask runs on the Timer's own thread, so view changes go through the UI
	                // thread.
	                runOnUiThread(new Runnable(){
		                public void run(){		              
		                	if(timeOutDisabled == 0){
			                	ShowTimeOut();
		                	}
		                							                	
		                }
	                });
		         }
	    	};
	    timeOutTimer = new Timer();
    	//schedule a 30seconds timer
        timeOutTimer.schedule(timeOutTask, 30000);
    }
    
    @Override
    protected void onDestroy() {
        // Stops the pending task so it does not touch views after the activity is gone.
        timeOutTimer.cancel();
        super.onDestroy();
    }
    
    public void LoadURL(){
        pageWebView.loadUrl(url);
		// Switches back from the timeout layout to the WebView layout.
		setContentView(mainLayout);
    }
    
    public void SetUpTimer(){
        //stops the timer of the previous try
        timeOutTimer.cancel();
  //creates a new timer
        timeOutTimer = new Timer();
        //create a time out to be called if a page doesn't load within the timeout
        timeOutTask = new TimerTask() {
        	
	        public void run() {
                runOnUiThread(new Runnable(){
	                public void run(){  
		                if(timeOutDisabled == 0){
		                	ShowTimeOut();
		                }
		               	Log.i("error", "failed again");               	
		                	
	                }
                });
	         }
        };
     
	    	//schedule a 30seconds timer
        timeOutTimer.schedule(timeOutTask, 30000);
    }
    
    public void ShowTimeOut(){
    	setContentView(newTimeOutLayout);		
    	timeOutText = newTimeOutLayout.findViewById(R.id.newTimeOutText);
    	timeOutText.setText(timeOutString);
	    // Looked up on the activity, since newTimeOutLayout is now the content view.
	    Button cross = findViewById(R.id.timeoutRetryButton);
	    cross.setOnClickListener(new View.OnClickListener() {
	    	  public void onClick(View v) {
	    		  Log.i("promo","retry");
	              //set the layout as main
	              LoadURL();
	              // Restarts the 30-second countdown; only loadcomplete cancels it.
	              SetUpTimer();        
	    	  }
	    });
    }
}
