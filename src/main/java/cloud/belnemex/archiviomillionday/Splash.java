/*
 * Shows a splash screen while it checks whether the app may run. When the device is online,
 * StatusLoadTask fetches a JSON status from the config address and copies its status, version and
 * message into appStatus. On success, scheduleNextScreen decides whether to stop, whether to warn
 * about a newer version, and when to open the next activity. startTime and elapsedTime, set in the
 * task's callbacks, keep the splash up for a minimum time. When offline at start, or after a
 * failed check, a retry button runs the check again.
 */
package cloud.belnemex.archiviomillionday;

import util.AgeVerifier;
import util.AppStatus;
import util.NetworkChecker;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class Splash extends Activity {

    /**
     * Target splash length in milliseconds when the status check finishes quickly;
     * scheduleNextScreen derives the remaining wait from it.
     */
    private final int minSplashDuration =  3800;
    private String logTag = Splash.class.getSimpleName();
    /**
     * Filled on the background thread in StatusLoadTask and read on the UI thread after the task
     * completes.
     */
    public AppStatus appStatus;

    ImageView logoImage;
    TextView titleText;
    TextView messageText;
    TextView errorText;
    /**
     * Set in onPreExecute and read in onPostExecute, so elapsedTime covers the fetch and parse of
     * a single status check, retries included.
     */
    private long startTime = 0;
    private long endTime = 0;
    private long elapsedTime;

    /**
     * Performs a blocking GET, so it must run off the UI thread, as StatusLoadTask does. Lines are
     * joined without separators. For error status codes getInputStream throws, and that
     * IOException reaches the catch in doInBackground.
     */
    private String fetchStatus() throws IOException {

        InputStream is = null;

        try {
            URL url = new URL(AppConstants.configUrl );
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Starts the query
            conn.connect();
            int response = conn.getResponseCode();
            Log.d(logTag, "The response is: " + response);
            is = conn.getInputStream();

            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            is.close();
            return sb.toString();
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    private class StatusLoadTask extends AsyncTask<String, Void, String> {
        /**
         * Returns "ERRORE" for any failure, including a missing status, version or message key.
         * Success returns "OK_STATUS_ASYNC_TASK", and onPostExecute compares against that exact
         * string.
         */
        @Override
        protected String doInBackground(String... strings) {

            try {

                String statusData = fetchStatus();
                Log.d(logTag, statusData);

                JSONObject jsonStatusData = new JSONObject(statusData);
                String statusFild = jsonStatusData.getString("status");
                String versionFild = jsonStatusData.getString("version");
                String messageFild = jsonStatusData.getString("message");

                Log.d(logTag, "status:  "+statusFild );
                Log.d(logTag, "version:  "+versionFild );
                Log.d(logTag, "message:  "+messageFild );


                appStatus.status = statusFild ;
                appStatus.version = versionFild;
                appStatus.message = messageFild;


                Log.d(logTag, "stato:  "+appStatus.toString() );

            }catch (Exception e){
                Log.d(logTag,"Errore:  " + e.getMessage());
                return "ERRORE";
            }
            return "OK_STATUS_ASYNC_TASK";
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(String s) {

            // inserimento messaggio
            messageText.setText(appStatus.message);

            // calcolo ritardo partenza main activity
            endTime = System.currentTimeMillis();
            // Time spent since onPreExecute. For example, a start of 1000 and an end of 2200 give
            // 1200 ms.
            elapsedTime = endTime - startTime;

            Log.d(logTag, s);
            Log.d(logTag,"time_start:  " + startTime );
            Log.d(logTag,"time_end: " + endTime );
            Log.d(logTag,"tempo_di_esecuzione: " + elapsedTime );

            // Only a successful check moves on; otherwise an error text and the retry button
            // appear and the splash stays.
            if ( s.equals("OK_STATUS_ASYNC_TASK") ){
                // schedula nuova schermata
                scheduleNextScreen( ) ;

            }else{
                errorText.setText("Oops ! si è verificato un errore di rete.");
                showRetryButton();
            }

        }

        @Override
        protected void onPreExecute() {
            startTime = System.currentTimeMillis();
        }
    }

    public void scheduleNextScreen(  ){

        Log.d(logTag,"stato:  " + appStatus.toString() );

        // UNAVAILABLE leaves the user on the splash with the message and never starts the next
        // screen. SHUTDOWN below closes the activity and ends the process.
        if ( appStatus.status.equals(AppStatus.UNAVAILABLE) ){
            // application it's not available
            errorText.setText("APPLICAZIONE NON DISPONIBILE !");
            return;
        }
        if ( appStatus.status.equals(AppStatus.SHUTDOWN)  ){

            finish();
            System.exit(0);
            return;
        }

        // Versions are compared as floats. For example, a server version "2.1" is greater than
        // this app's 2.0 and shows the update toast; navigation continues either way.
        float new_version = Float.parseFloat( this.appStatus.version);
        float this_version = Float.parseFloat( AppConstants.appVersion );
        if (this_version < new_version) {
            Toast.makeText(this, "Su Google Play è disponibile una nuova versione !\r\n Aggiorna subito l'app :-)", Toast.LENGTH_LONG).show();
        }


        // calcolo tempo prima di lanciare la prossima activity
        long  tempo_di_attesa_prima_di_partire;
        // A check that took 3000 ms or more starts the next screen at once; otherwise the delay
        // tops up to 3800 ms. For example, an elapsed time of 1200 gives 3800 - 1200 = 2600 ms,
        // and 2900 gives 900 ms.
        if(elapsedTime >= 3000){
            tempo_di_attesa_prima_di_partire = 0;
            Log.d(logTag, "tempo_di_attesa_prima_di_partire :" + tempo_di_attesa_prima_di_partire );
        }else{
            tempo_di_attesa_prima_di_partire = minSplashDuration - elapsedTime;
            Log.d(logTag, "tempo_di_attesa_prima_di_partire :" + tempo_di_attesa_prima_di_partire );
        }

        /* New Handler to start the next activity after selected duration */
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                if (isFinishing()) return; // l'utente ha già lasciato la schermata
                // finish comes before starting the next activity so the splash leaves the back
                // stack.
                finish();
                AgeVerifier ageVerifier = new AgeVerifier();
                boolean is18YearsOld = ageVerifier.isAdult(Splash.this.getApplicationContext());
                Log.d(logTag, "è maggiorenne " + is18YearsOld);
                Intent mainIntent = null;
                // MainActivity opens when the verifier's result equals AgeVerifier.ADULT;
                // otherwise ActivityChech18Years opens.
                if( is18YearsOld == AgeVerifier.ADULT ){
                    Log.d(logTag, "è maggiorenne!  is18YearsOld:"+is18YearsOld);
                    mainIntent = new Intent(Splash.this, MainActivity.class);
                }else{
                    Log.d(logTag, "è minorenne! is18YearsOld:"+is18YearsOld);
                    mainIntent = new Intent(Splash.this, ActivityChech18Years.class);
                }
                Splash.this.startActivity(mainIntent);
            }
        }, tempo_di_attesa_prima_di_partire );
    }

    /**
     * A new check starts only when online; otherwise the retry button stays visible and a toast
     * appears.
     */
    public void retryLoad(){

        NetworkChecker networkChecker = new NetworkChecker();
        if( !networkChecker.isOnline(this) ){
            Toast.makeText(this,"Non sei connesso ad internet", Toast.LENGTH_LONG).show();
        }else{
            findViewById(R.id.btnRetry).setVisibility(View.GONE); // un solo caricamento alla volta
            new StatusLoadTask().execute("");
        }
    }

    /**
     * Called from onCreate when offline and from onPostExecute after a failed check. Each call
     * sets a fresh click listener that runs retryLoad.
     */
    public void showRetryButton(){

        ImageView retryButton = (ImageView) findViewById(R.id.btnRetry);
        retryButton.setVisibility(View.VISIBLE);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryLoad();
            }
        });


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        titleText = (TextView) findViewById(R.id.titleText);
        messageText = (TextView) findViewById(R.id.messageText);
        errorText = (TextView) findViewById(R.id.errorText);
        appStatus = new AppStatus();
        logoImage = (ImageView) findViewById(R.id.logoImage);

        NetworkChecker networkChecker = new NetworkChecker();
        // When offline at start, no status check runs until the user presses retry.
        if( !networkChecker.isOnline(this) ){
            errorText.setText("TRAFFICO DATI NON ATTIVO !\r\nPREMI IL PULSANTE REFRESH ...");
            showRetryButton();
        }else{
            new StatusLoadTask().execute("");
        }


    }


}
