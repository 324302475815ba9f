/*
 * Runs the barcode scanner inside the app's own layout. The library's CaptureManager is built
 * around the DecoratedBarcodeView, reads the scan options (formats, prompt, timeout) from the
 * launching intent and starts decoding in onCreate. Every later lifecycle callback, saved state
 * and permission result is forwarded to it, so the capture keeps in step with the activity.
 */
package cloud.belnemex.archiviomillionday;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/*
    schermata di scansione con il layout dell'app, guidata dal CaptureManager di zxing
    */
public class CustomScannerActivity extends Activity {

    private CaptureManager capture;
    private DecoratedBarcodeView barcodeScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_scanner);
        barcodeScannerView = (DecoratedBarcodeView) findViewById(R.id.scannerView);
        capture = new CaptureManager(this, barcodeScannerView);
        // Reads the scan options and any restored state before decode starts; ScanTest relies on
        // the intent's 15000 ms timeout to cancel this screen.
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets the key first; only keys it does not consume reach the default
        // handling.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

}
