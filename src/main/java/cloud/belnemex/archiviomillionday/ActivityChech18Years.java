/*
 * Asks the user whether they are at least 18. A yes answer is stored through AgeVerifier before
 * MainActivity is started and this screen closes; a no answer closes the screen and stores
 * nothing.
 */
package cloud.belnemex.archiviomillionday;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import util.AgeVerifier;

/*
    chiede all'utente se ha almeno 18 anni
    */
public class ActivityChech18Years extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chech18_years);

        findViewById(R.id.btnYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored before MainActivity starts, so a later Splash goes straight to
                // MainActivity, as SplashTest checks.
                new AgeVerifier().setAdult(getApplicationContext());
                startActivity(new Intent(ActivityChech18Years.this, MainActivity.class));
                finish();
            }
        });

        // minorenne: l'app si chiude
        findViewById(R.id.btnNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
