/*
 * Keeps the user's adult declaration as one boolean in a private SharedPreferences file.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

/*
    ricorda se l'utente ha dichiarato di essere maggiorenne
    */
public class AgeVerifier {

    public static final boolean ADULT = true;

    private static final String PREFS = "verifica_eta";
    private static final String ADULT_KEY = "maggiorenne";

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isAdult(Context context) {
        // Defaults to !ADULT, so with nothing stored the user counts as not adult.
        return prefs(context).getBoolean(ADULT_KEY, !ADULT);
    }

    public void setAdult(Context context) {
        // apply writes to disk asynchronously, but the in-memory preferences already hold the
        // value.
        prefs(context).edit().putBoolean(ADULT_KEY, ADULT).apply();
    }

}
