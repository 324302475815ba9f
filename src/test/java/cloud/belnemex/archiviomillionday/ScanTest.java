/*
 * Drives the QR scan flow of MainActivity. Before each test, the page's JavaScript bridge asks for
 * a scan and the started intent is captured. Tests check that intent's options, then feed scan
 * results back through receiveResult and check which verification page is loaded or posted, or
 * which toast appears.
 */
package cloud.belnemex.archiviomillionday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class ScanTest extends FeedTestBase {

    static final String VERIFICA = "https://www.draw-archive.example/webapp/android/visualizza-esito-verifica";
    MainActivity activity;
    IntentForResult scan;
    String posted;

    @Before
    public void openScanner() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The bridge is taken from the original WebView before mainWebView is swapped for a
        // subclass that records each postUrl as url and body joined by a space.
        MainActivity.JavascriptBridge app = (MainActivity.JavascriptBridge) shadowOf(activity.mainWebView).getJavascriptInterface("app");
        activity.mainWebView = new WebView(activity) {
            @Override
            public void postUrl(String url, byte[] postData) {
                posted = url + " " + new String(postData);
            }
        };
        // The scan request it starts is kept in scan for the tests and for scanned.
        app.verificaQrCode();
        scan = shadowOf(activity).getNextStartedActivityForResult();
    }

    void scanned(String contents) {
        // A null contents simulates a cancelled scan with no data; otherwise a RESULT_OK intent
        // carries the text under the scanner's result key.
        Intent data = contents == null ? null : new Intent().putExtra(Intents.Scan.RESULT, contents);
        shadowOf(activity).receiveResult(scan.intent, contents == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        idleFor(0);
    }

    @Test
    public void bridgeStartsQrOnlyScannerWithTimeout() {
        assertEquals(CustomScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        assertEquals("QR_CODE", scan.intent.getStringExtra(Intents.Scan.FORMATS));
        assertEquals(15000L, scan.intent.getLongExtra(Intents.Scan.TIMEOUT, 0));
        assertEquals("Inquadra il Qr Code presente sulla schedina", scan.intent.getStringExtra(Intents.Scan.PROMPT_MESSAGE));
        assertFalse(scan.intent.getBooleanExtra(Intents.Scan.BEEP_ENABLED, true));
        assertFalse(scan.intent.getBooleanExtra(Intents.Scan.ORIENTATION_LOCKED, true));
    }

    @Test
    public void barcodeOpensVerificationPage() {
        scanned("12345678901234567");
        // A 17-character code loads the .php page with the code as its query.
        assertEquals(VERIFICA + ".php?12345678901234567", shadowOf(activity.mainWebView).getLastLoadedUrl());
    }

    @Test
    public void ticketQrCodeIsPostedToVerificationPage() {
        scanned("l8i.it/?0123456789ABCDEFGC4XYZ12");
        // The QR link is posted URL-encoded, with / as %2F and ? as %3F.
        assertEquals(VERIFICA + "-qrcode2.php qrcode=l8i.it%2F%3F0123456789ABCDEFGC4XYZ12", posted);
    }

    @Test
    public void otherGameCodeOrNoContentsToast() {
        // This link differs from the accepted one only in C3 instead of C4; it is rejected with a
        // toast and nothing is posted.
        scanned("l8i.it/?0123456789ABCDEFGC3XYZ12");
        assertEquals("Non è una schedina del BelneMex.", lastToast());
        assertEquals(null, posted);
        scanned(null);
        assertEquals("Scansione fallita, ripetere la scansione.", lastToast());
    }

    @Test
    public void scannerScreenCancelsAfterTimeout() throws Exception {
        // Grants the camera permission before the scanner screen is built from the captured
        // intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity scanner = Robolectric.buildActivity(CustomScannerActivity.class, scan.intent).setup().get();
        Thread.sleep(300);
        // At 14 s of the 15 s timeout the screen is still open; one more second finishes it
        // cancelled, with the timeout flag set in its result.
        idleFor(14000);
        assertFalse(scanner.isFinishing());
        idleFor(1000);
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        assertTrue(shadowOf(scanner).getResultIntent().getBooleanExtra(Intents.Scan.TIMEOUT, false));
    }

}
