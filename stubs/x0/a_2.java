/* Stand-in: zxing-android-embedded's IntentIntegrator under the short name that MainActivity uses;
   each member hands on to the library. */
package x0;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class a_2 extends IntentIntegrator {

    public static final String j = QR_CODE;

    public a_2(Activity activity) {
        super(activity);
    }

    public a_2 m(boolean locked) {
        setOrientationLocked(locked);
        return this;
    }

    public a_2 o(long timeout) {
        setTimeout(timeout);
        return this;
    }

    public a_2 l(String... formats) {
        setDesiredBarcodeFormats(formats);
        return this;
    }

    public a_2 n(String prompt) {
        setPrompt(prompt);
        return this;
    }

    public a_2 k(Class<?> captureActivity) {
        setCaptureActivity(captureActivity);
        return this;
    }

    public a_2 j(boolean beep) {
        setBeepEnabled(beep);
        return this;
    }

    public void f() {
        initiateScan();
    }

    public static b_2 h(int requestCode, int resultCode, Intent intent) {
        IntentResult result = parseActivityResult(requestCode, resultCode, intent);
        return result == null ? null : new b_2(result);
    }

}
