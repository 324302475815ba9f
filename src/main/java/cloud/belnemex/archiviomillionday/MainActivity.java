/*
 * Hosts the web app in a WebView and connects it to native features. On first creation it loads
 * the web app home page and starts AdConfigTask. That task downloads an advertising configuration,
 * then sizes and fills a banner WebView and may open WebDialogFragment. Pages call
 * app.verificaQrCode() through JavascriptBridge to start a QR scan. The scan result comes back in
 * onActivityResult and goes to a lookup task chosen by the code's length and prefix. Navigation in
 * the main WebView is filtered so only the site's own pages load inside it, and the WebView's
 * history survives recreation through the saved-instance bundle.
 */
package cloud.belnemex.archiviomillionday;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONObject;

import util.BarcodeLookupTask;
import util.NetworkChecker;
import util.ResultCodes;
import util.TicketLookupTask;

public class MainActivity extends AppCompatActivity {

    /**
     * Shows the web app. Its state is written to and read from the activity bundle in
     * onSaveInstanceState and onRestoreInstanceState.
     */
    WebView mainWebView;
    /**
     * Banner area that AdConfigTask.onPostExecute sizes and fills. It is hidden when the
     * configuration is disabled or the task reports an error.
     */
    WebView adWebView;
    String gameTypeLotto="LOTTO";
    String gameTypeDieciLotto="DIECI_LOTTO";

    public static final String TAG = "MainActivity";

    /**
     * The fields are set directly on the fragment before show(). WebDialogFragment saves them in
     * its own state so a recreated dialog gets them back. widthDp and heightDp must hold whole
     * numbers because onCreateDialog parses them with Integer.parseInt. deviceId is appended to
     * url as a deviceId query parameter.
     */
    public void showResultDialog( String url, String deviceId , String widthDp, String heightDp  ) {
        WebDialogFragment newFragment = new WebDialogFragment();
        newFragment.url = url;
        newFragment.deviceId = deviceId;
        newFragment.widthDp = widthDp;
        newFragment.heightDp = heightDp;
        newFragment.show(getFragmentManager(), "");
        Log.d("UltimaEstrazione"," url"+url+ " deviceId"+deviceId);
    }

    /**
     * ticketNumber is appended as-is after the question mark, so the caller supplies the whole
     * query string. For example, "n=123" gives visualizza-esito-verifica.php?n=123.
     */
    public void loadVerificaPage( String ticketNumber ){

        String url  = AppConstants.webAppBaseUrl + "visualizza-esito-verifica.php?"+ticketNumber;
        mainWebView.loadUrl(url);
        Log.d(TAG, url);
    }

    /**
     * Sends a POST to the check page with the bytes of gameType, in the platform default charset,
     * as the body. The response replaces the current page in the main WebView.
     */
    public void postVerificaQrCode( String gameType ){

        String url  = AppConstants.webAppBaseUrl + "visualizza-esito-verifica-qrcode2.php";
        mainWebView.postUrl( url, gameType.getBytes() );
        Log.d(TAG, url);
    }

    // chiamata dalla pagina web tramite l'interfaccia javascript "app"
    public void startQrScanner() {


        // Opens the scanner activity for QR codes only, with a custom capture layout, unlocked
        // orientation and no beep. Whatever is read returns through onActivityResult.
        new IntentIntegrator(MainActivity.this)
                .setOrientationLocked(false)
                .setTimeout(15000L) // 15 seconds
                .setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
                .setPrompt("Inquadra il Qr Code presente sulla schedina")
                .setCaptureActivity(CustomScannerActivity.class) // Custom layout
                .setBeepEnabled(false)
                .initiateScan();

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // parseActivityResult returns null when requestCode does not belong to the scanner, so
        // results from any other activity are ignored here.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (scanResult != null) {

            String qrCodeLink = scanResult.getContents();
            // Null contents mean no code was read, and the user is asked to scan again.
            if ( qrCodeLink != null ){
                // A 17-character code goes to BarcodeLookupTask. This test and the one below
                // cannot both match, and text of any other shape is dropped without feedback.
                if( qrCodeLink.length() == 17 ){
                    BarcodeLookupTask barcodeLookupTask = new BarcodeLookupTask(MainActivity.this, qrCodeLink );
                    barcodeLookupTask.execute();
                }
                if( (qrCodeLink.length() > 30) && qrCodeLink.startsWith("l8i.it/?") ){
                    // The game code is the two characters at indexes 25 and 26. The length test
                    // above guarantees the string is long enough for this substring.
                    String gameCode = qrCodeLink.substring(25,27);
                    Log.d(TAG,"tipo_gioco " + gameCode );

                    // Only these seven codes are passed to TicketLookupTask; any other code gets
                    // the not-a-ticket toast.
                    if( gameCode.equals("C0") || gameCode.equals("C2") || gameCode.equals("C4")  || gameCode.equals("C5")  || gameCode.equals("C6")  || gameCode.equals("C7")  || gameCode.equals("C8")  )
                     {
                        TicketLookupTask ticketLookupTask = new TicketLookupTask(MainActivity.this, qrCodeLink );
                        ticketLookupTask.execute();
                    }else{
                        Toast.makeText(MainActivity.this,"Non è una schedina del BelneMex.", Toast.LENGTH_LONG).show();
                    }
                }

            }else{
                Toast.makeText(MainActivity.this,"Scansione fallita, ripetere la scansione.", Toast.LENGTH_LONG).show();
            }
        }

    }


    public class JavascriptBridge{
        private Context context;
        // Instantiate the interface and set the context
        public JavascriptBridge(Context c) {
            context = c;
        }
        /**
         * Called from page JavaScript as app.verificaQrCode(). The scan result is handled by the
         * activity and never returned to the calling script.
         */
        @JavascriptInterface
        public void verificaQrCode( ){
            startQrScanner();
        }


    }






    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_main ) ;
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable( new ColorDrawable(Color.parseColor("#EB602B")));
        // Html.fromHtml renders the font tags, so the two words of the title get different
        // colours.
        actionBar.setTitle(Html.fromHtml("<font color='#FFFFFF'>Archivio MILLION</font> <font color='#FFDC01'>DAY</font>"));

        mainWebView = (WebView) findViewById(R.id.webView);
        mainWebView.getSettings().setJavaScriptEnabled( true );
        // The bridge is registered before any page loads, so scripts on the first page can already
        // call app methods.
        mainWebView.addJavascriptInterface(new JavascriptBridge(MainActivity.this), "app" );
        // With LOAD_NO_CACHE every load goes to the network, and onPageFinished also clears the
        // cache after each page.
        mainWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        String userAgent = "Mozilla/5.0 (iPhone; CPU iPhone OS 9_3_3 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Mobile/13G34 (350620240)";

        // Every request from the main WebView sends this fixed user agent string in place of the
        // device default.
        mainWebView.getSettings().setUserAgentString( userAgent );

        adWebView = (WebView) findViewById(R.id.adWebView);
        adWebView.getSettings().setJavaScriptEnabled( true );

        String homeUrl = AppConstants.webAppBaseUrl;

        // solo se l'app non fosse già running load url
        if ( savedInstanceState == null ){
            // A non-null bundle means the activity is being recreated. The page is then restored
            // from saved WebView state in onRestoreInstanceState instead of being reloaded.
            mainWebView.loadUrl(homeUrl);
        }

        if ( savedInstanceState == null ){
            // The ad configuration is fetched only on first creation and is not requested again
            // after a recreation.
            new AdConfigTask().execute();
        }




        mainWebView.setWebViewClient(new WebViewClient(){

            // on any load error shows the offline page
            private void handleError(WebView view, int errorCode, String description, Uri failingUri) {
                // Both onReceivedError overloads end here. Whatever the error code, the user gets
                // a no-connection toast and the local errore.html asset replaces the failed page.
                Toast.makeText(MainActivity.this.getApplicationContext(),"Non sei connesso ad internet", Toast.LENGTH_LONG).show();
                mainWebView.loadUrl("file:///android_asset/errore.html");
                return;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d(TAG,"error code:" + errorCode);
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Older callback form, which does not say which frame failed, so every error it
                // reports shows the error page.
                handleError(view, errorCode, description, Uri.parse(failingUrl));
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                if (!req.isForMainFrame()) return; // errore di una risorsa (immagine, script): la pagina resta
                Uri  uri = req.getUrl();
                handleError(view, rerr.getErrorCode(), rerr.getDescription().toString(), uri);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // clearCache(true) also removes files on disk, so nothing cached by the finished
                // page is kept.
                view.clearCache(true);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {


                // The method ends by returning true, so the WebView never follows a link on its
                // own. Each navigation is reloaded here, handed to another app, or dropped when
                // offline; in that last case the current page stays and only a toast appears.
                NetworkChecker networkChecker = new NetworkChecker();
                if( !networkChecker.isOnline(getApplicationContext()) ){
                    Toast.makeText(MainActivity.this.getApplicationContext(),"Non sei connesso ad internet", Toast.LENGTH_LONG).show();

                }else{

                    Log.d(TAG, url);
                    // those web pages we surely want load inside the web view of the app
                    if( ( url == null) || url.startsWith("https://www.draw-archive.example/" ) ){
                        // This is my web site, so let my WebView load the page
                        view.loadUrl(url);
                    }else if( url.startsWith("http://www.draw-archive.example/") ){
                        // This is my web site too, always loaded over https
                        view.loadUrl("https://" + url.substring("http://".length()));
                    }else{
                        // Otherwise, the link is not for a page on my site, so launch another Activity that handles URLs
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // Any other address, including other schemes, is opened by whatever app
                        // handles ACTION_VIEW for it.
                        view.getContext().startActivity(intent);
                    }

                }

                return true;
            }

        });

    }

    /**
     * Downloads and parses the ad configuration off the UI thread and keeps the parsed values in
     * its fields. It applies them in onPostExecute on the UI thread. The fields are written only
     * by doInBackground and read only when it returned OK.
     */
    public class AdConfigTask extends AsyncTask<Void, String, String> {

        /**
         * Values are kept as the strings the JSON holds. Later, enabled is compared to "TRUE" and
         * width and height are parsed as integers giving dp.
         */
        public String homePageEnabled;
        public String homePageLink;
        public String homePageWidth;
        public String homePageHeight;

        public String dialogHomePageEnabled;
        public String dialogHomePageLink;
        public String dialogHomePageWidth;
        public String dialogHomePageHeight;

        /**
         * Key of the home page object in the JSON; it is also sent as the page parameter of the
         * config request.
         */
        public final String homePageKey = ConfigKeys.homePageKey;
        public final String dialogHomePageKey = ConfigKeys.dialogHomePageKey;

        @Override
        protected String doInBackground(Void... params) {

            String responseStr = downloadConfig();

            try {

                JSONObject jsonObject = new JSONObject(responseStr);

                // getJSONObject and getString throw when a key is missing, which leads to the
                // catch and an ERROR result. Reaching the OK return therefore means all eight
                // fields were filled.
                JSONObject homePageObject = jsonObject.getJSONObject(homePageKey);
                this.homePageEnabled = homePageObject.getString("enabled");
                this.homePageLink= homePageObject.getString("link");
                this.homePageWidth= homePageObject.getString("width");
                this.homePageHeight= homePageObject.getString("height");

                JSONObject dialogHomePageObject = jsonObject.getJSONObject(dialogHomePageKey);
                this.dialogHomePageEnabled = dialogHomePageObject.getString("enabled");
                this.dialogHomePageLink= dialogHomePageObject.getString("link");
                this.dialogHomePageWidth= dialogHomePageObject.getString("width");
                this.dialogHomePageHeight= dialogHomePageObject.getString("height");

            }catch (Exception e){
                Log.d("Json excepiton", e.getMessage());
                return  ResultCodes.ERROR;
            }

            return ResultCodes.OK;
        }

        @Override
        protected void onPostExecute(String result) {

            // result is one of the two codes doInBackground returns, so exactly one of the two
            // blocks below runs.
            if ( result.equals(ResultCodes.OK) ){

                // toUpperCase makes the test case-insensitive, so "true" and "True" also enable
                // the banner; any other value hides it.
                if ( this.homePageEnabled.toUpperCase().equals("TRUE")){

                    adWebView.loadUrl(this.homePageLink+"?deviceId="+"");

                    float d = getResources().getDisplayMetrics().density;
                    // Converts dp to pixels, rounding to the nearest pixel. For example, 53 dp at
                    // density 2.75 gives 145.75, plus 0.5 is 146.25, which the cast truncates to
                    // 146 px.
                    int widthPx = (int) (Integer.parseInt(this.homePageWidth) * d + 0.5f);
                    int heightPx = (int) (Integer.parseInt(this.homePageHeight) * d + 0.5f);

                    ViewGroup.LayoutParams params = adWebView.getLayoutParams();

                    params.width = widthPx;
                    params.height = heightPx;

                    adWebView.setLayoutParams(params);

                    // The banner becomes visible once its page finishes loading. Tapping an http
                    // or https link inside it opens that link in an external app instead of inside
                    // the banner; other schemes are left to the WebView.
                    adWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                           adWebView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {

                            if(url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                                view.getContext().startActivity(
                                        new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                return true;
                            } else {
                                return false;
                            }
                        }
                    });
                }else {
                    adWebView.setVisibility(View.GONE);
                }

                // The dialog is decided separately from the banner, so it can appear even when the
                // banner is disabled.
                if ( this.dialogHomePageEnabled.toUpperCase().equals("TRUE")){
                    showResultDialog( this.dialogHomePageLink, "", this.dialogHomePageWidth, this.dialogHomePageHeight);
                }

            }

            // On ERROR the banner is hidden and no dialog is shown.
            if ( result.equals(ResultCodes.ERROR) ){

                adWebView.setVisibility(View.GONE);

            }
        }

        /**
         * Returns the response body as text with a newline after each line, or null when sending
         * the request or reading the response throws.
         */
        public String downloadConfig(){

            // The query carries an empty deviceId, the home page key as page, and the app version.
            String url = AppConstants.defaultAdvUrl + "?deviceId=" + "" + "&page="+homePageKey+"&version=" + AppConstants.appVersion;

            String responseStr = null;

            DefaultHttpClient httpClient = new DefaultHttpClient(new BasicHttpParams());
            HttpPost httpPost = new HttpPost(url);

            // The request is a POST with no body; the JSON content type is set only as a header.
            httpPost.setHeader("Content-type", "application/json");

            InputStream inputStream = null;
            try {

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();

                inputStream = entity.getContent();
                // json is UTF-8 by default
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
                // The reader buffer holds only 8 characters, so the body is read in small chunks;
                // the text produced is the same.
                StringBuilder sb = new StringBuilder();

                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                responseStr = sb.toString();

            } catch (Exception e) {
                // On failure the caller receives null instead of partial text.
                responseStr = null;
            }
            finally {
                // The stream is closed in every case, and an error while closing is ignored so it
                // cannot replace the return value.
                try{if (inputStream != null)inputStream.close();}catch(Exception squish){}
            }
            return responseStr;
        }
    }

    /**
     * Static so the framework can recreate the fragment by itself after a configuration change.
     * Its settings therefore travel through the saved-state bundle, not a constructor.
     */
    public static class WebDialogFragment extends DialogFragment {


        WebView webView;
        ImageButton closeButton;
        /**
         * These four fields are set by showResultDialog or restored from the "dialogo" array, and
         * onCreateDialog needs all of them.
         */
        String url;
        String deviceId;
        String widthDp;
        String heightDp;
        String tag = this.getClass().getSimpleName();

        @Override
        public Dialog onCreateDialog( Bundle savedInstanceState) {

            final Activity context = getActivity();
            AlertDialog dialog = null;

            // dopo la ricreazione (es. rotazione) i campi tornano dallo stato salvato
            if (savedInstanceState != null) {
                // The array order url, deviceId, widthDp, heightDp must match the order written in
                // onSaveInstanceState.
                String[] saved = savedInstanceState.getStringArray("dialogo");
                url = saved[0]; deviceId = saved[1]; widthDp = saved[2]; heightDp = saved[3];
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            // load view
            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_websource, null, false);

            // webView and closeButton are kept in fields because onStart, which runs after this
            // method, attaches the close handler to closeButton.
            webView = view.findViewById(R.id.contentWebView);
            webView.getSettings().setJavaScriptEnabled(true);
            closeButton = view.findViewById(R.id.closeButton);

            float d = getActivity().getResources().getDisplayMetrics().density;
            // Uses the same dp-to-pixel rounding as the banner. For example, 300 dp at density 2
            // gives 600 plus 0.5, which truncates to 600 px.
            int widthPx = (int) (Integer.parseInt(this.widthDp) * d + 0.5f);
            int heightPx = (int) (Integer.parseInt(this.heightDp) * d + 0.5f);

            ViewGroup.LayoutParams params = webView.getLayoutParams();

            params.width = widthPx;
            params.height = heightPx;

            webView.setLayoutParams(params);

            webView.loadUrl(this.url+"?deviceId="+this.deviceId);

            // The page is shown once loaded. External http and https links open in another app
            // while the dialog keeps its own page.
            webView.setWebViewClient(new WebViewClient(){

                @Override
                public void onPageFinished(WebView view, String url) {
                    webView.setVisibility(View.VISIBLE);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    if(url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                        view.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    } else {
                        return false;
                    }
                }

            });

            EditText dummyEditText = new EditText(context);
            dummyEditText.setVisibility(View.GONE);
            webView.addView(dummyEditText);

            builder.setView(view);

            dialog = builder.create();



            return  dialog;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Writes the four settings in the same order that onCreateDialog reads them back.
            outState.putStringArray("dialogo", new String[]{ url, deviceId, widthDp, heightDp });
        }

        @Override
        public void onStart() {
            super.onStart();

            // getDialog returns null when the fragment is not shown as a dialog, and the window
            // and button setup is then skipped.
            AlertDialog dialog = (AlertDialog)getDialog();
            if(dialog != null) {
                Window window = dialog.getWindow();
                // A transparent window background leaves only the inflated layout visible.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                // closeButton is already set because onCreateDialog runs before onStart. A click
                // dismisses the dialog.
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        Log.d(tag, "chiudo");
                    }
                });

            }

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home item reloads the web app start page only when online; offline it just shows a
        // toast. Either way the item is consumed by returning true.
        if (id == R.id.homeButton) {
            String homeUrl = AppConstants.webAppBaseUrl;
            NetworkChecker networkChecker = new NetworkChecker();
            if( !networkChecker.isOnline(getApplicationContext()) ){
                Toast.makeText(MainActivity.this.getApplicationContext(),"Non sei connesso ad internet", Toast.LENGTH_LONG).show();
            }else{
                mainWebView.loadUrl( homeUrl );
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the main WebView's pages and history from the bundle saved below. This runs
        // after onCreate, which skipped loading the home page because the bundle was non-null.
        mainWebView.restoreState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView state in the activity bundle so that a recreated activity can restore
        // it.
        mainWebView.saveState(outState);
    }

}
