/*
 * Robolectric tests of MainActivity against the local feed. They cover the titled action bar, the
 * home page and the menu's home reload, and WebView history and the ad dialog surviving
 * recreation. They also check how links and load errors are routed, and how the feed's ad settings
 * show, size or hide the banner and dialog. Each test starts the activity through start, which
 * lets the feed results arrive before any assertion.
 */
package cloud.belnemex.archiviomillionday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends FeedTestBase {

    static final String HOME = "https://www.draw-archive.example/webapp/android/";
    static final String BANNER = "https://ads.results-feed.example/banner.html";
    ActivityController<MainActivity> controller;

    /**
     * setup runs create, start and resume; idleFor(0) then runs the main-looper messages already
     * posted, including the results of the feed tasks whose work ran inline.
     */
    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idleFor(0);
        return controller.get();
    }

    static String loaded(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    static int px(Activity activity, int dp) {
        // Converts dp to pixels, rounding half up. For example, at density 1.5, 25 dp gives 37.5,
        // plus 0.5 is 38.0, cast to 38.
        return (int) (dp * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    @Test
    public void mainScreenShowsTitleAndHomeAndMenuReloadsHome() {
        MainActivity activity = start();
        Spanned title = (Spanned) activity.getSupportActionBar().getTitle();
        assertEquals("Archivio MILLION DAY", title.toString());
        // The title carries at least two colour spans; the second must use the colour 0xFFFFDC01.
        assertEquals(0xFFFFDC01, title.getSpans(0, title.length(), ForegroundColorSpan.class)[1].getForegroundColor());
        assertEquals(HOME, loaded(activity.mainWebView));

        // Moves away from home so the menu click has to reload it.
        activity.mainWebView.loadUrl("https://www.draw-archive.example/altro");
        assertTrue(shadowOf(activity).clickMenuItem(R.id.homeButton));
        assertEquals(HOME, loaded(activity.mainWebView));

        activity.mainWebView.loadUrl("https://www.draw-archive.example/altro");
        // Offline, the home button only toasts and leaves the current page loaded.
        setOnline(false);
        shadowOf(activity).clickMenuItem(R.id.homeButton);
        assertEquals("Non sei connesso ad internet", lastToast());
        assertEquals("https://www.draw-archive.example/altro", loaded(activity.mainWebView));
    }

    @Test
    public void webViewStateAndAdDialogSurviveRecreation() {
        // Pushes a page into the first instance's history; recreate must restore it as the loaded
        // URL in the new instance.
        shadowOf(start().mainWebView).pushEntryToHistory("https://www.draw-archive.example/pagina");
        MainActivity activity = controller.recreate().get();
        idleFor(0);
        assertEquals("https://www.draw-archive.example/pagina", loaded(activity.mainWebView));
        // The recreated activity shows the ad dialog again, with its content WebView at 250 dp
        // height.
        WebView content = ShadowDialog.getLatestDialog().findViewById(R.id.contentWebView);
        assertEquals("https://ads.results-feed.example/dialog.html?deviceId=", loaded(content));
        assertEquals(px(activity, 250), content.getLayoutParams().height);
    }

    @Test
    public void linksAreRoutedAndLoadErrorsShowTheOfflinePage() {
        MainActivity activity = start();
        WebView web = activity.mainWebView;
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Links on the app's host stay in the WebView, and plain http ones there are loaded as
        // https. Other hosts open through an ACTION_VIEW intent.
        client.shouldOverrideUrlLoading(web, "https://www.draw-archive.example/a");
        assertEquals("https://www.draw-archive.example/a", loaded(web));
        client.shouldOverrideUrlLoading(web, "http://www.draw-archive.example/b");
        assertEquals("https://www.draw-archive.example/b", loaded(web));
        client.shouldOverrideUrlLoading(web, "https://altro.example/c");
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://altro.example/c", outside.getDataString());

        // Offline, an in-app link is not followed: the previous page stays and a toast explains
        // why.
        setOnline(false);
        client.shouldOverrideUrlLoading(web, "https://www.draw-archive.example/d");
        assertEquals("https://www.draw-archive.example/b", loaded(web));
        assertEquals("Non sei connesso ad internet", lastToast());

        // A load error reported through the four-argument callback replaces the page with the
        // bundled offline page.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "host", "https://www.draw-archive.example/e");
        assertEquals("file:///android_asset/errore.html", loaded(web));

        // errori delle risorse della pagina (immagini, script) non la sostituiscono
        web.loadUrl(HOME);
        // Counts toasts so the check below proves that exactly one toast comes from the main-frame
        // error.
        int toasts = ShadowToast.shownToastCount();
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "host"; }
        };
        client.onReceivedError(web, request("https://cdn.example/logo.png", false), error);
        assertEquals(HOME, loaded(web));
        // Only an error on the main frame swaps in the offline page.
        client.onReceivedError(web, request(HOME, true), error);
        assertEquals("file:///android_asset/errore.html", loaded(web));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    /**
     * Builds a WebResourceRequest through a dynamic proxy: getUrl returns the parsed URL, and any
     * other method returns the mainFrame flag, which covers isForMainFrame.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    @Test
    public void enabledAdsShowBannerAndDialog() {
        MainActivity activity = start();
        WebView banner = activity.adWebView;
        // The banner loads the feed's link with an empty deviceId and is sized 320 by 50 dp from
        // the feed, but stays hidden until its page finishes.
        assertEquals(BANNER + "?deviceId=", loaded(banner));
        assertEquals(px(activity, 320), banner.getLayoutParams().width);
        assertEquals(px(activity, 50), banner.getLayoutParams().height);
        assertEquals(View.GONE, banner.getVisibility());
        WebViewClient client = shadowOf(banner).getWebViewClient();
        client.onPageFinished(banner, BANNER);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // A link followed inside the banner opens outside the app.
        client.shouldOverrideUrlLoading(banner, "https://sponsor.example/");
        assertEquals("https://sponsor.example/", shadowOf(activity).getNextStartedActivity().getDataString());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView content = dialog.findViewById(R.id.contentWebView);
        assertEquals("https://ads.results-feed.example/dialog.html?deviceId=", loaded(content));
        assertEquals(px(activity, 300), content.getLayoutParams().width);
        assertEquals(px(activity, 250), content.getLayoutParams().height);
        dialog.findViewById(R.id.closeButton).performClick();
        assertFalse(dialog.isShowing());
    }

    // il banner è visibile prima che arrivi la configurazione, così GONE è opera del task
    MainActivity startWithBannerShown() {
        // Background work waits in a paused executor, so the banner can be made visible after the
        // activity starts. runAll then finishes the tasks, and idleFor delivers their results.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        MainActivity activity = start();
        activity.adWebView.setVisibility(View.VISIBLE);
        background.runAll();
        idleFor(0);
        return activity;
    }

    @Test
    public void disabledOrFailedAdsHideBanner() throws Exception {
        // Both ad slots are disabled: the banner must end hidden, load nothing, and no dialog may
        // appear.
        feed("default_adv.json", "{\"home_page\":{\"enabled\":\"false\",\"link\":\"\",\"width\":\"1\",\"height\":\"1\"},"
                + "\"dialog_home_page\":{\"enabled\":\"false\",\"link\":\"\",\"width\":\"1\",\"height\":\"1\"}}");
        MainActivity activity = startWithBannerShown();
        assertEquals(View.GONE, activity.adWebView.getVisibility());
        assertNull(loaded(activity.adWebView));
        assertNull(ShadowDialog.getLatestDialog());

        // Unparseable ad data must also leave the banner hidden.
        feed("default_adv.json", "non json");
        assertEquals(View.GONE, startWithBannerShown().adWebView.getVisibility());
    }

}
