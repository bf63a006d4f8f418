/*
 * Tests the promo screens that the engine opens through NativeInterface's RSUtils object.
 * openPromo starts ror, posts a half-full battery broadcast, asks for the promo, then builds the
 * PromoActivity from the intent ror started. Its three tabs (news, games, support) hold page
 * activities that Robolectric does not start, so tab() builds each one from its tab intent. Each
 * built page goes into pages, so @After can cancel every page's real timeout timer. The tests
 * cover the page URLs, the script callback, the timeout screen with retry, the support message
 * sent back into the page, and the subscribe link opened in a browser.
 */
package com.lanmenix.RSUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import com.lanmenix.RSEngine.NativeInterface;
import com.lanmenix.ror4.Game;
import com.lanmenix.ror4.ror;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowTabHost;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/** The promo screens the engine opens through RSUtils. */
@RunWith(RobolectricTestRunner.class)
public class PromoTest {

    /** Opens the promo as the engine does, on a device whose battery is half full. */
    private static PromoActivity openPromo() throws Exception {
        // A running ror is needed, since the promo intent is started from it.
        ror game = Game.start().get();
        // level 50 of scale 100; the support test expects 50.0 in the description it sends.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", 50).putExtra("scale", 100));
        NativeInterface.GetRSUtilsObject().RSUtilsPromoOpen("promo");
        // The intent ror asked to start, taken from its shadow instead of being started for real.
        Intent opened = shadowOf(game).getNextStartedActivity();
        assertEquals(PromoActivity.class.getName(), opened.getComponent().getClassName());
        // Built from that intent so the activity sees whatever extras ror put on it.
        return Robolectric.buildActivity(PromoActivity.class, opened).setup().get();
    }

    private static ShadowTabHost.ShadowTabSpec spec(PromoActivity promo, int index) {
        // Tabs are tagged tab1 to tab3, so index 0 maps to tab1. Shadow.extract turns the spec
        // into its Robolectric shadow, which exposes icon and content.
        return Shadow.extract(shadowOf(promo.getTabHost()).getSpecByTag("tab" + (index + 1)));
    }

    /** Robolectric's TabHost keeps the tabs but starts none: the tab's activity starts here as it would. */
    @SuppressWarnings("unchecked")
    private PromoWebViewClass tab(PromoActivity promo, int index) throws Exception {
        Intent intent = spec(promo, index).getContentAsIntent();
        Class<? extends Activity> page = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // Stored before returning so stopTheTimers can reach this page's timer.
        pages.add((PromoWebViewClass) Robolectric.buildActivity(page, intent).setup().get());
        return pages.get(pages.size() - 1);
    }

    private final List<PromoWebViewClass> pages = new ArrayList<>();

    /** The pages' 30 second timeouts run on real timers, which must not fire into later tests. */
    @After
    public void stopTheTimers() {
        for (PromoWebViewClass page : pages) {
            // Cancelling the Timer drops any pending timeout for that page.
            page.timeOutTimer.cancel();
        }
    }

    private static String loadedUrl(PromoWebViewClass page) {
        // The last URL given to the web view, including javascript: URLs; the support test depends
        // on that.
        return shadowOf(page.pageWebView).getLastLoadedUrl();
    }

    @Test
    public void promoShowsNewsGamesAndSupportTabsWithTheirPages() throws Exception {
        PromoActivity promo = openPromo();
        assertNotNull(spec(promo, 0).getIndicatorIcon());
        assertNotNull(spec(promo, 1).getIndicatorIcon());
        assertNotNull(spec(promo, 2).getIndicatorIcon());

        PromoWebViewClass news = tab(promo, 0);
        assertTrue(news instanceof NewsClass);
        // News and games load language-suffixed pages (en here); the support page has no suffix.
        assertEquals("https://promo.example/ios/promo/android/news.en.html", loadedUrl(news));
        PromoWebViewClass games = tab(promo, 1);
        assertTrue(games instanceof GamesClass);
        assertEquals("https://promo.example/ios/promo/android/index.en.html", loadedUrl(games));
        SupportClass support = (SupportClass) tab(promo, 2);
        assertEquals("https://promo.example/ios/promo/android/support.html", loadedUrl(support));
        // The send button is added inside the web view itself.
        assertSame(support.pageWebView, support.sendButton.getParent());
        assertEquals("Send", support.sendButton.getText().toString());
        assertEquals(View.VISIBLE, support.sendButton.getVisibility());
    }

    @Test
    public void pageScriptLoadCompleteHidesTheProgressAndCancelsTheTimeout() throws Exception {
        PromoWebViewClass news = tab(openPromo(), 0);
        // The object the pages' script reaches under the name Android.
        Object android = shadowOf(news.pageWebView).getJavascriptInterface("Android");
        // A page's script reaches only the methods marked for it.
        assertNotNull(android.getClass().getMethod("loadcomplete").getAnnotation(JavascriptInterface.class));

        // Invoked by reflection, as a page script would call it.
        android.getClass().getMethod("loadcomplete").invoke(android);
        // Lets anything loadcomplete posted to the main looper run before the checks.
        Game.idle();

        assertEquals(View.INVISIBLE, news.findViewById(R.id.progressBar).getVisibility());
        // TimerTask.cancel returns false once the task can no longer run, so this proves the
        // timeout was already cancelled.
        assertFalse("already cancelled", news.timeOutTask.cancel());
    }

    @Test
    public void timeoutShowsItsTextAndRetryLoadsThePageAgainWithANewTimeout() throws Exception {
        PromoWebViewClass games = tab(openPromo(), 1);
        TimerTask firstTimeout = games.timeOutTask;

        // Run by hand instead of waiting the real 30 seconds.
        firstTimeout.run();
        Game.idle();

        ViewGroup content = games.findViewById(android.R.id.content);
        // The timeout layout replaces the page as the first child of the content view.
        assertSame(games.newTimeOutLayout, content.getChildAt(0));
        assertEquals(games.getString(R.string.timeout_string_games_1),
                ((TextView) games.findViewById(R.id.newTimeOutText)).getText().toString());

        // Loads a blank page first, so the URL check below proves that retry loaded the page
        // again.
        games.pageWebView.loadUrl("about:blank");
        games.findViewById(R.id.timeoutRetryButton).performClick();

        assertSame(games.mainLayout, content.getChildAt(0));
        assertEquals("https://promo.example/ios/promo/android/index.en.html", loadedUrl(games));
        assertNotSame(firstTimeout, games.timeOutTask);
        // true means the new task is still scheduled; this call also keeps it from firing later.
        assertTrue("armed", games.timeOutTask.cancel());
    }

    @Test
    public void supportSendsTheDeviceDescriptionToThePageAsAQuotedString() throws Exception {
        ShadowBuild.setManufacturer("Acme");
        // A model with double quotes checks how the description is escaped inside the script
        // string.
        ShadowBuild.setModel("Tab \"10\"");
        SupportClass support = (SupportClass) tab(openPromo(), 2);

        support.sendButton.performClick();

        String url = loadedUrl(support);
        // Each quote arrives backslash-escaped inside the double-quoted argument to sendsupport.
        assertTrue(url, url.startsWith("javascript:sendsupport(\"Acme Tab \\\"10\\\" "));
        // The expected end of the string: the battery level from openPromo, then 3G, ror4 and
        // 1.9.1.
        assertTrue(url, url.endsWith(" 50.0 3G ror4 1.9.1\")"));
    }

    @Test
    public void subscribeOpensTheSubscribersPageInTheBrowser() throws Exception {
        // Only the running game is needed here; no promo is opened.
        ror game = Game.start().get();

        NativeInterface.GetRSUtilsObject().RSUtilsPromoSubscribeOpen("en");

        Intent browser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // A plain http link carrying source=android, opened as ACTION_VIEW.
        assertEquals(Uri.parse("http://promo.example/mobile-subscribers.php?source=android"), browser.getData());
    }
}
