/*
 * Turns a scanned ticket QR link into form data and hands it on the main thread to MainActivity's
 * postVerificaQrCode.
 */
package util;

import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import cloud.belnemex.archiviomillionday.MainActivity;

/*
    link del qr code della schedina: invia il link alla pagina di verifica
    */
public class TicketLookupTask extends AsyncTask<Void, Void, String> {

    private final MainActivity activity;
    private final String qrCodeLink;

    public TicketLookupTask(MainActivity activity, String qrCodeLink) {
        this.activity = activity;
        this.qrCodeLink = qrCodeLink;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            // URL-encodes the link as UTF-8, so a link such as a/?b becomes qrcode=a%2F%3Fb.
            return "qrcode=" + URLEncoder.encode(qrCodeLink, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this only wraps the checked exception the
            // API declares.
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void onPostExecute(String postData) {
        activity.postVerificaQrCode(postData);
    }

}
