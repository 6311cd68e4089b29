/*
 * Checks the custom page screen by calling its WebView's client callbacks directly instead of
 * loading real pages. Setup builds a fresh activity, idles the looper so the startup load has run,
 * and takes the client and chrome client the activity installed on the WebView. Each test then
 * calls shouldOverrideUrlLoading, onPageStarted, onReceivedError and the like, and reads the last
 * loaded URL, started activities, dialogs and toasts from the shadows.
 */
package com.ixlerel.dev499794.app950031;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CustompageTest {

    /**
     * The asset the screen loads at start and again on refresh or retry; tests compare the
     * shadow's last loaded URL to it.
     */
    private static final String PAGE = "file:///android_asset/Custompage_1602201535_11c2a7a2a1/index.html";

    private Custompage_1602201535_11c2a7a2a1 activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Custompage_1602201535_11c2a7a2a1.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        webView = activity.webView;
        // Taken once here; the renderer test still uses this reference after the activity has
        // dropped its WebView.
        client = shadowOf(webView).getWebViewClient();
    }

    private Intent follow(String url) {
        // The client must claim the link; the URL is the assertion message, so a failing link is
        // named.
        assertTrue(url, client.shouldOverrideUrlLoading(webView, url));
        // null when the link started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void loadsItsBundledPage() throws Exception {
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertTrue(activity.getAssets().open("Custompage_1602201535_11c2a7a2a1/index.html").available() > 0);
        assertEquals("About", activity.getTitle().toString());
    }

    @Test
    public void routesLinksToOtherAppsByScheme() {
        // Each link and the action it must produce: tel dials, the rest view, and the intent's
        // data must be the link unchanged.
        final String[][] links = {
                {"tel:+15550100", Intent.ACTION_DIAL},
                {"sms:+15550100", Intent.ACTION_VIEW},
                {"mailto:hello@example.com", Intent.ACTION_VIEW},
                {"geo:0,0?q=Main+Street", Intent.ACTION_VIEW},
                {"market://details?id=x", Intent.ACTION_VIEW},
                {"vnd.youtube:abc", Intent.ACTION_VIEW},
                {"spotify:track:1", Intent.ACTION_VIEW},
        };
        for (String[] link : links) {
            final Intent intent = follow(link[0]);
            assertEquals(link[0], link[1], intent.getAction());
            assertEquals(link[0], intent.getDataString());
        }
        // The app's own scheme opens a screen of this package whose class name is the rest of the
        // link.
        assertEquals(activity.getPackageName() + ".Audioplayer_1602300003_f848d1c30a",
                follow("andromo:Audioplayer_1602300003_f848d1c30a").getComponent().getClassName());
    }

    @Test
    public void webLinksStayInThePage() {
        // Returning false lets the WebView load the URL itself, so no other app is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/"));
        assertFalse(client.shouldOverrideUrlLoading(webView, PAGE));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void toastsWhenNoAppOpensALink() {
        // With activity checking on, a link no app resolves fails to start; the client still
        // claims it and shows a toast, with a separate message for email and the link quoted for
        // an unknown screen.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        follow("mailto:hello@example.com");
        assertEquals(activity.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
        follow("spotify:track:1");
        assertEquals(activity.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
        follow("andromo:NoSuchScreen");
        assertEquals(activity.getString(R.string.failed_to_open_url, "andromo:NoSuchScreen"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReloadsThePageWithAProgressIndicator() {
        // Progress shows from page start to page finish through the refresh item's action view.
        client.onPageStarted(webView, PAGE, null);
        assertTrue(activity.refreshItem.isActionViewExpanded());
        client.onPageFinished(webView, PAGE);
        assertFalse(activity.refreshItem.isActionViewExpanded());

        // Loads another URL first, so the reload back to the page is visible in the last loaded
        // URL.
        webView.loadUrl("about:blank");
        assertTrue(activity.onOptionsItemSelected(activity.refreshItem));
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void noInternetDialogRetriesThePage() {
        client.onPageStarted(webView, PAGE, null);
        // A host lookup error swaps in a blank page and opens a dialog whose positive button loads
        // the page again.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", PAGE);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backWalksThePageHistory() {
        webView.loadUrl("https://example.com/");
        // One page was loaded after the start, so a single Back is handled and leaves no history.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(webView.canGoBack());

        // the page's renderer died and took the WebView with it: Back still answers
        client.onRenderProcessGone(webView, null);
        // The activity clears its reference when the renderer dies.
        assertNull(activity.webView);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void locationRequestsAreDenied() {
        // Starts true, so the check passes only if the callback was invoked with allow false.
        final boolean[] answer = {true};
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com",
                new GeolocationPermissions.Callback() {
                    @Override
                    public void invoke(String origin, boolean allow, boolean retain) {
                        answer[0] = allow;
                    }
                });
        assertFalse(answer[0]);
    }
}
