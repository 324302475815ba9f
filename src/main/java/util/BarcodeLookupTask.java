/*
 * Hands a scanned ticket barcode to MainActivity. The background step returns it unchanged, and
 * onPostExecute passes it on the main thread to loadVerificaPage, which loads the verification
 * page with the code as query.
 */
package util;

import android.os.AsyncTask;

import cloud.belnemex.archiviomillionday.MainActivity;

/*
    codice a barre della schedina (17 caratteri): apre la pagina di verifica
    */
public class BarcodeLookupTask extends AsyncTask<Void, Void, String> {

    private final MainActivity activity;
    private final String barcode;

    public BarcodeLookupTask(MainActivity activity, String barcode) {
        this.activity = activity;
        this.barcode = barcode;
    }

    @Override
    protected String doInBackground(Void... params) {
        return barcode;
    }

    @Override
    protected void onPostExecute(String ticketNumber) {
        activity.loadVerificaPage(ticketNumber);
    }

}
