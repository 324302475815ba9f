/*
 * Walks the app's screens from Splash, one per loop pass. Each screen is built, and the simulated
 * clock runs 6 s. Its action bar title, visible views and any showing dialog are printed, and the
 * age question is answered yes. The loop follows the intent each screen started and stops when a
 * screen starts none.
 */
package cloud.belnemex.archiviomillionday;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/* Avvio dell'app (vedi README): fa la parte del dispositivo e nient'altro. Lancia Splash, lascia
   passare il tempo, completa il caricamento di ogni WebView, segue ogni schermata che l'app apre e
   stampa ciò che mostra. Il server dei feed di stubs/ deve essere in ascolto. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    int toasts;

    @Test
    public void start() throws Exception {
        // The intent names Splash by its component, with ACTION_MAIN.
        Intent next = new Intent(Intent.ACTION_MAIN).setClassName("cloud.belnemex.archiviomillionday", Splash.class.getName());
        while (next != null) {
            // The class is loaded from the intent's component name, so any activity the app starts
            // is built the same way.
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, next).setup().get();
            pass(6000);
            System.out.println("== " + screen.getSimpleName());
            if (activity instanceof AppCompatActivity) {
                System.out.println("barra: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
            }
            show(activity.getWindow().getDecorView());
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("-- dialogo");
                show(dialog.getWindow().getDecorView());
            }
            if (activity instanceof ActivityChech18Years) {
                System.out.println("(l'utente risponde Sì)");
                activity.findViewById(R.id.btnYes).performClick();
            }
            // Null when the screen started nothing, which ends the loop.
            next = shadowOf(activity).getNextStartedActivity();
        }
    }

    // il tempo passa: looper principale, task in background, attese programmate
    void pass(long millis) throws InterruptedException {
        // Each 100 ms step advances the main looper after a short real sleep for background
        // threads, so 6000 ms takes 60 steps. New toasts are printed once each, by comparing the
        // count with toasts.
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
    }

    // stampa i testi visibili e le WebView, dopo averne completato il caricamento
    void show(View view) throws InterruptedException {
        if (view instanceof WebView) {
            WebView web = (WebView) view;
            String url = shadowOf(web).getLastLoadedUrl();
            // Robolectric's WebView never finishes a load by itself, so onPageFinished is called
            // by hand and the app's handler can react before visibility is printed.
            if (url != null) {
                shadowOf(web).getWebViewClient().onPageFinished(web, url);
                pass(100);
            }
            System.out.println("WebView " + view.getResources().getResourceEntryName(view.getId()) + ": " + url
                    + (web.isShown() ? " (visibile)" : " (nascosta)"));
        } else if (view instanceof ViewGroup) {
            // Containers are walked depth-first, so texts print in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView) {
            if (view.isShown() && ((TextView) view).length() > 0) {
                System.out.println("testo: " + ((TextView) view).getText());
            }
        } else if (view.isShown() && view.getId() != View.NO_ID) {
            System.out.println("vista " + view.getResources().getResourceEntryName(view.getId()));
        }
    }

}
