/*
 * Builds a full-screen, title-less screen of three tabs (news, games, support), each hosting its
 * own web page activity launched through an Intent. The tab indicators have an empty label and
 * show only an icon.
 */
package com.lanmenix.RSUtils;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

public class PromoActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_promo);
	    
		TabHost tabHost = getTabHost();  // The activity TabHost
    	
    	// Each tab gets a new Intent object, so every spec keeps its own target class.
    	Intent intent = new Intent(this, NewsClass.class);  // Reusable Intent for each tab
    	TabSpec newsSpec = tabHost.newTabSpec("tab1");
        newsSpec.setIndicator("",getResources()
                .getDrawable(R.drawable.news_icons));
    	newsSpec.setContent(intent);
    	
    	intent = new Intent(this, GamesClass.class);  // Reusable Intent for each tab
    	TabSpec gamesSpec = tabHost.newTabSpec("tab2");
        gamesSpec.setIndicator("", getResources()
                .getDrawable(R.drawable.games_icons));
    	gamesSpec.setContent(intent);
    	
    	intent = new Intent(this, SupportClass.class);  // Reusable Intent for each tab
    	TabSpec supportSpec = tabHost.newTabSpec("tab3");
        supportSpec.setIndicator("", getResources()
                .getDrawable(R.drawable.support_icons));
    	supportSpec.setContent(intent);
    	
    	// Tabs appear in the order they are added, so news is first and is the tab shown when the
    	// screen opens.
    	tabHost.addTab(newsSpec);
        tabHost.addTab(gamesSpec);
        tabHost.addTab(supportSpec);
        
        
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any menu items.
		return true;
	}

}
