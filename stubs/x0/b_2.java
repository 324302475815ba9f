/* Stand-in: zxing-android-embedded's IntentResult under the short name that MainActivity uses. */
package x0;

import com.google.zxing.integration.android.IntentResult;

public class b_2 {

    private final IntentResult result;

    b_2(IntentResult result) {
        this.result = result;
    }

    // testo scansionato, null se annullata o scaduta
    public String a() {
        return result.getContents();
    }

}
