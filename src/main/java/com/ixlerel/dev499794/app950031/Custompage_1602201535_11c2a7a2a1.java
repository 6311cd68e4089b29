/*
 * Shows one web page in a WebView and decides where every navigation goes. The start page is a
 * bundled asset page named by a launching intent extra, else a saved WebView state, else a URL
 * from a string resource. PageViewClient sends the app scheme, tel, sms, mailto, geo, market and
 * YouTube links to other activities. While handleExternalIntents is set, it also sends any URI
 * that UriUtils does not keep in the WebView outside. It records the last URL it handled in
 * lastUrl, and the activity records the last page started in currentUrl. PageChromeClient parks an
 * unanswered geolocation prompt in pendingGeoCallback and pendingGeoOrigin until a dialog or
 * onRequestPermissionsResult answers it. The loading flag links page callbacks to the refresh menu
 * item's action view.
 */
package com.ixlerel.dev499794.app950031;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixlerel.dev499794.app950031.ads.AdConfig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage_1602201535_11c2a7a2a1 extends AndromoActivity
{
    /**
     * Answers the page's storage-quota and geolocation requests on behalf of the activity.
     */
    final class PageChromeClient extends WebChromeClient
    {

        /**
         * The new quota is twice the estimated size and ignores the current and total quotas; an
         * estimate of 5 MB yields 10 MB.
         */
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2L);
        }

        /**
         * There are three outcomes: deny at once when geolocation is off, grant at once when both
         * permissions are held, or defer the answer to a rationale dialog or a system permission
         * request. geolocationEnabled starts false, so by default every prompt is denied.
         */
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
        {
            if (geolocationEnabled)
            {
                // Fine and coarse location must both be held.
                if (ContextCompat.checkSelfPermission(Custompage_1602201535_11c2a7a2a1.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Custompage_1602201535_11c2a7a2a1.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)
                {
                    // The third argument is false, so the WebView does not retain the grant and
                    // asks again on a later request.
                    callback.invoke(origin, true, false);
                    return;
                }
                // These are kept so the dialog listeners or onRequestPermissionsResult can answer
                // later; a second prompt before the first is answered overwrites both fields.
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;
                // The rationale dialog appears when the system says a rationale is due for either
                // permission; otherwise the request goes straight to the system.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage_1602201535_11c2a7a2a1.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Custompage_1602201535_11c2a7a2a1.this, "android.permission.ACCESS_COARSE_LOCATION"))
                {
                    String message = getString(R.string.location_permission_request);
                    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                            // The negative button denies without asking the system.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Request code 1 is the only code onRequestPermissionsResult
                                // treats as a location answer.
                                ActivityCompat.requestPermissions(Custompage_1602201535_11c2a7a2a1.this, locationPermissions, 1);
                                break;
                            }
                        }
                    };
                    // Dismissing the dialog by back or an outside tap denies as the negative
                    // button does, so the page is never left without an answer.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };
                    (new AlertDialog.Builder(Custompage_1602201535_11c2a7a2a1.this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
                    return;
                }
                ActivityCompat.requestPermissions(Custompage_1602201535_11c2a7a2a1.this, locationPermissions, 1);
                return;
            } else
            {
                // Geolocation is off, so the prompt is denied without retaining the decision.
                callback.invoke(origin, false, false);
                return;
            }
        }

        private PageChromeClient()
        {
            
        }
    }

    /**
     * Routes each navigation, tracks the loading state and replaces the page with a blank one on a
     * load error.
     */
    final class PageViewClient extends WebViewClient
    {

        /**
         * Acts only when the failing URL equals currentUrl, so errors for other resources leave
         * the page alone. The dialog is skipped while the activity is paused or finishing; resumed
         * is cleared in onPause.
         */
        private void showNoInternetDialog(final WebView view, String failingUrl)
        {
            if (currentUrl != null && currentUrl.equals(failingUrl))
            {
                // Loading about:blank makes onPageFinished clear history, so Back will not return
                // to the failed page. onPageStarted does not overwrite currentUrl with
                // about:blank, so currentUrl still holds the failed URL.
                view.loadUrl("about:blank");
                if (resumed && !isFinishing())
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Custompage_1602201535_11c2a7a2a1.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {

                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // Retry reloads the failed page, because currentUrl was not replaced
                            // by the blank page.
                            if (currentUrl != null)
                                view.loadUrl(currentUrl);
                        }
                    };
                    builder.setPositiveButton("Retry", retryListener);
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * lastUrl is set before the attempt, so it is recorded even when no app can open it. Any
         * exception from building or starting the intent shows a toast and returns false.
         */
        private boolean openWithScheme(Uri uri, String scheme)
        {
            lastUrl = uri.toString();
            try
            {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the URL was dealt with here and the WebView must not load it, and
         * false to let the WebView load it. The scheme checks run in order, and the first match
         * wins.
         */
        private boolean handleUrl(WebView view, Uri uri)
        {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // App URIs always count as handled, even when opening them fails; a failure only shows
            // a toast.
            if (UriUtils.isAppUri(uri))
            {
                if (!IntentHelper.openAppUri(Custompage_1602201535_11c2a7a2a1.this, uri))
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.describe(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme))
            {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                startExternalActivity("android.intent.action.DIAL", UriTransformer.transform(UriUtils.normalize(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            // handleExternalIntents starts true, so sms and smsto normally skip this branch and
            // reach the general external routing below.
            if (!handleExternalIntents && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                openWithScheme(UriTransformer.transform(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme))
            {
                startExternalActivity("android.intent.action.VIEW", UriTransformer.transform(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme))
            {
                startExternalActivity("android.intent.action.VIEW", UriTransformer.transform(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme))
            {
                startExternalActivity("android.intent.action.VIEW", UriTransformer.transform(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme))
            {
                startExternalActivity("android.intent.action.VIEW", UriTransformer.transform(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // URIs that UriUtils keeps in the WebView return false here. Every other URI is
            // converted and opened outside, and an ActivityNotFoundException only shows a toast.
            // Any other exception falls through to the failure toast, and the method still returns
            // true.
            if (handleExternalIntents)
            {
                String externalUrl = null;
                Uri externalUri = null;
                try
                {
                    if (UriUtils.shouldLoadInWebView(uri))
                    {
                        lastUrl = url;
                        return false;
                    }
                    externalUri = UriTransformer.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try
                    {
                        IntentHelper.openUrl(view.getContext(), externalUrl);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = externalUrl;
                    return true;
                }
                catch (Exception e)
                {
                    // fall through to the failure message below
                }
                // This picks the name shown in the failure toast: a shortened description for
                // WebView-bound URIs, otherwise the converted URI if conversion succeeded,
                // otherwise the original URI.
                String failedName;
                if (UriUtils.shouldLoadInWebView(uri))
                {
                    failedName = UriUtils.shorten(UriUtils.describe(uri));
                }
                else
                {
                    // A non-null externalUri means toExternalUri succeeded and the failure came
                    // afterwards, so the toast names the converted URI, and lastUrl records it.
                    if (externalUri != null)
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.describe(externalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = externalUrl;
                        return true;
                    }
                    failedName = UriUtils.describe(uri);
                }
                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, failedName), Toast.LENGTH_SHORT).show();
                lastUrl = url;
                return true;
            }
            // The asset webkit directory loads in the WebView. This and the checks below are
            // reached only when handleExternalIntents is false.
            if ("file:///android_asset/webkit/".equals(url))
            {
                return false;
            }
            if ("about:blank".equalsIgnoreCase(url))
            {
                // returning from an external link: reopen it or reload the previous page
                Uri previousUri = Uri.parse(lastUrl);
                // A previous URL with one of the external schemes is routed again through
                // handleUrl; any other previous URL is loaded in the WebView. For example, a
                // lastUrl of mailto:someone is reopened in the mail app.
                boolean external = false;
                if (previousUri != null)
                {
                    String previousScheme = previousUri.getScheme();
                    if (UriUtils.APP_SCHEME.equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme)
                            || "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme)
                            || "sms".equals(previousScheme) || "smsto".equals(previousScheme))
                    {
                        external = true;
                    }
                }
                if (external)
                {
                    handleUrl(view, previousUri);
                } else
                {
                    view.loadUrl(lastUrl);
                }
                return true;
            }
            // Any other URL is recorded and left for the WebView to load.
            lastUrl = url;
            return false;
        }

        /**
         * A messageId of 0 suppresses the toast on failure. lastUrl is recorded before the
         * attempt, as in openWithScheme.
         */
        private boolean startExternalActivity(String action, Uri uri, int messageId)
        {
            lastUrl = uri.toString();
            try
            {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                if (messageId != 0)
                {
                    Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        public final void onLoadResource(WebView view, String url)
        {
        }

        /**
         * Clears the loading state and collapses the refresh indicator, then pushes cookies to
         * storage. When the blank error page finishes, clearing history leaves nothing to go back
         * to, so Back then leaves the activity.
         */
        public final void onPageFinished(WebView view, String url)
        {
            loading = false;
            if (refreshItem != null)
            {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank"))
            {
                view.clearHistory();
            }
        }

        /**
         * about:blank is skipped so that Retry and the refresh item reload the last real page
         * rather than the blank one.
         */
        public final void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            if (!url.equals("about:blank"))
            {
                currentUrl = url;
            }
            loading = true;
            showLoadingIndicator();
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            showNoInternetDialog(view, failingUrl);
        }

        /**
         * The request-based callback also reports failures of resources inside the page; the
         * currentUrl comparison in showNoInternetDialog keeps those from blanking the page.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            error.getErrorCode();
            showNoInternetDialog(view, request.getUrl().toString());
        }

        /**
         * Returning true tells the system the crash was handled, so the app process is not killed.
         * The dead WebView is destroyed and the field is nulled, which the null checks in the key,
         * menu, pause, resume and save handlers rely on.
         */
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
        {
            if (webView != null)
            {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            return handleUrl(view, request.getUrl());
        }

        /**
         * A null or empty URL is swallowed: it is recorded and never loaded.
         */
        public final boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            Uri uri;
            if (url != null && !url.equals(""))
            {
                uri = Uri.parse(url);
            } else
            {
                lastUrl = url;
                return true;
            }
            return handleUrl(view, uri);
        }

        /**
         * Holds the last URL this client handled or allowed, external ones included; the
         * about:blank branch of handleUrl reopens it.
         */
        private String lastUrl;

        private PageViewClient()
        {
            lastUrl = "";
        }
    }


    public Custompage_1602201535_11c2a7a2a1()
    {
        pendingIndex = -1;
    }

    /**
     * Calls a public no-argument WebView method by name through reflection. A missing method or a
     * failed call is ignored, and nothing happens once webView has been nulled.
     */
    private void invokeWebViewMethod(String method)
    {
        if (webView == null)
        {
            return;
        }
        try
        {
            Method m = WebView.class.getMethod(method);
            m.invoke(webView);
        }
        catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e)
        {
            // ignore
        }
    }

    @Override
    public final String[] getActivityClasses()
    {
        // The entries are class names relative to the app package; onCreate matches this activity
        // against them.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitleKey()
    {
        return "Custom Page";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Custompage_1602201535_11c2a7a2a1_activity_title);
    }

    @Override
    protected final boolean isHelperEnabled()
    {
        return activityConfig.matches(Custompage_1602201535_11c2a7a2a1.this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAds()
    {
        super.loadAds();
        // Content ads go into contentAdLayout after the base ads. onCreate also requests them
        // directly.
        AdsHelper.loadContentAds(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.DEFAULT);
    }

    /**
     * Does nothing until onCreateOptionsMenu has set refreshItem; that method catches up through
     * the loading flag.
     */
    protected final void showLoadingIndicator()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This finds this class's position in the activity list by comparing the full class name
        // with the package name, a dot and each entry. The first match wins, and -1 means no
        // match. For example, the entry Custompage_1602201535_11c2a7a2a1 matches this class when
        // the package is com.ixlerel.dev499794.app950031.
        if (activityIndex == -1)
        {
            String activityClasses[] = getResources().getStringArray(R.array.activity_000_classes);
            String activityName = getClass().getName();
            String packageName = getPackageName() + ".";
            int i = 0;
            int j = activityClasses.length;
            do
            {
                if (i >= j)
                {
                    i = -1;
                    break;
                }
                if (activityName.equals(packageName + activityClasses[i]))
                {
                    break;
                }
                i++;
            } while (true);
            activityIndex = i;
        }
        setActivityTitle(R.string.Custompage_1602201535_11c2a7a2a1_activity_title);
        // The sync manager must exist before onResume and onPageFinished call getInstance.
        CookieSyncManager.createInstance(this);
        webView = (WebView)findViewById(R.id.webView1);
        // Both clients are attached before any load, so the first navigation is already routed
        // through PageViewClient.
        webView.setWebChromeClient(new PageChromeClient());
        if (geolocationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web databases live in the app's own data directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Mixed content is allowed in compatibility mode, and third-party cookies are accepted
            // for this WebView only; both calls need Lollipop or later.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled drives pinch zoom and the wide viewport together, and the on-screen zoom
        // buttons stay hidden either way.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download opens the URL with a VIEW intent typed by its MIME type. If no activity takes
        // it, IntentHelper opens the plain URL instead.
        webView.setDownloadListener(new DownloadListener() {
           public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try
                {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException anf)
                {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });
        String navigationPage = "";
        Intent launchingIntent = getIntent();
        if (launchingIntent != null)
        {
            // A missing extra returns null, which the next check treats like an empty one.
            navigationPage = launchingIntent.getStringExtra("com.ixlerel.dev499794.app950031.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals(""))
        {
            String webFileUrl = "file:///android_asset/Custompage_1602201535_11c2a7a2a1" + navigationPage;
            webView.loadUrl(webFileUrl);
        }
        else
        {
            // A saved WebView state is used only when no navigation page was requested; a fresh
            // start loads the URL from the string resource.
            if (savedInstanceState != null)
            {
                webView.restoreState(savedInstanceState);
            }
            else
            {
                webView.loadUrl(getString(R.string.Custompage_1602201535_11c2a7a2a1_webview_content));
            }
        }
        AdsHelper.loadContentAds(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.DEFAULT);
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inf = getMenuInflater();
        inf.inflate(R.menu.webview_options_menu, menu);
        // If a page is already loading when the menu is built, the indicator is expanded at once,
        // since onPageStarted found no item to expand.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading)
        {
            showLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onDestroy()
    {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back walks WebView history before leaving the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack())
        {
            webView.goBack();
            return true;
        } else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Only the refresh item is handled here; every other item goes to the base class.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        default:
            return super.onOptionsItemSelected(item);

        case R.id.refresh:
            break;
        }
        if (webView != null)
        {
            // Loading currentUrl rather than calling reload restores the real page after an error
            // swapped in about:blank. reload is used only when no page has started yet.
            if (currentUrl != null)
            {
                webView.loadUrl(currentUrl);
            } else
            {
                webView.reload();
            }
        }
        return true;
    }

    /**
     * Clearing resumed stops the no-internet dialog from opening while the activity is in the
     * background; cookie syncing also pauses until onResume.
     */
    public void onPause()
    {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        // Only request code 1 with a pending prompt is handled here; anything else goes to the
        // base class.
        if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        boolean granted = false;
        // Location is granted only when there is at least one result and every result is granted.
        // An empty array, as from an interrupted request, counts as denied.
        if (grantResults.length > 0)
        {
            granted = true;
            int i = 0;
            int j = grantResults.length;
            do
            {
                if (i >= j)
                {
                    break;
                }
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                {
                    granted = false;
                    break;
                }
                i++;
            } while (true);
        }
        pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
        // Both pending fields are cleared after answering, so a repeated result cannot answer the
        // same prompt twice.
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    public void onResume()
    {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (webView != null)
        {
            // The WebView's back/forward state is saved so onCreate can restore it when no
            // navigation page is requested.
            webView.saveState(outState);
        }
    }

    public void onStart()
    {
        super.onStart();
    }

    public void onStop()
    {
        super.onStop();
    }

    /**
     * This becomes null after the render process dies, and later handlers check for that.
     */
    WebView webView;
    /**
     * Null until the options menu is created.
     */
    MenuItem refreshItem;
    private static String locationPermissions[] = {
        "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"
    };
    private static AndromoActivity.ActivityHelper activityConfig = new AndromoActivity.ActivityHelper();
    /**
     * -1 means not looked up yet or not found in the activity list.
     */
    int activityIndex = -1;
    /**
     * The last page that started loading, never about:blank; Retry and refresh reload it.
     */
    private String currentUrl;
    private int pendingIndex;
    /**
     * While true, handleUrl opens most non-WebView URIs in other apps, and sms links take the
     * general external route.
     */
    private boolean handleExternalIntents = true;
    private boolean loading;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * True between onResume and onPause.
     */
    private boolean resumed;
    /**
     * The geolocation prompt waiting for a user or system answer, cleared once answered.
     */
    private GeolocationPermissions.Callback pendingGeoCallback;
    private String pendingGeoOrigin;

}
