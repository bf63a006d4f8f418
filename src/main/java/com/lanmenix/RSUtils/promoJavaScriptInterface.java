/*
 * Bridge exposed to page JavaScript as "Android" by PromoWebViewClass. When the page calls
 * loadcomplete, the progress bar is hidden and that page's load timeout is cancelled.
 */
package com.lanmenix.RSUtils;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.ProgressBar;

public class promoJavaScriptInterface {
    Context mContext;
    PromoWebViewClass page;

    /** Instantiate the interface and set the context */
    promoJavaScriptInterface(Context c, PromoWebViewClass p){
    mContext = c;
    page = p;
    }
    
        /** loadcomplete can be called from js */
        @JavascriptInterface
        public void loadcomplete() {
        	    
        	Log.i("promo","java script called");
        	
            // JavaScript interface calls arrive off the UI thread, so the view work is posted to
            // the page's UI thread.
            page.runOnUiThread(new Runnable(){
                public void run(){
                    //hides the progress animation
            		ProgressBar p = page.findViewById(R.id.progressBar);
            		p.setVisibility(p.INVISIBLE);
                    // Cancels both the timer and its task, which only exist once the page's
                    // onCreate has run.
                    page.onPageSuccess();
                }
            });
        	
            
        }

}
