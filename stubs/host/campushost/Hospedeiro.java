/*
 * Stand-in for the parts of Android and of the user's browser that a run plays under Robolectric:
 * waiting for the app's background work, the user's approval at the portal, the browser's return
 * to the app, a location fix, and reading or photographing a screen.
 */
package campushost;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.usp.campus_usp.MainActivity;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

public final class Hospedeiro {

    private Hospedeiro() {
    }

    /** Runs the main looper until the condition holds (background tasks run meanwhile). */
    public static void esperar(Callable<Boolean> condicao) throws Exception {
        long fim = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.call()) {
                return;
            }
            if (System.currentTimeMillis() > fim) {
                throw new AssertionError("a condição não ocorreu a tempo");
            }
            Thread.sleep(20);
        }
    }

    /**
     * The user at the portal's authorization page: sends the login form and returns where the
     * portal redirects the browser (the app's callback).
     */
    public static Uri aprovarNoPortal(Uri autorizacao, String login, String senha) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(autorizacao.toString()).openConnection();
        con.setInstanceFollowRedirects(false);
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        String form = "oauth_token=" + URLEncoder.encode(autorizacao.getQueryParameter("oauth_token"), "UTF-8")
                + "&loginUsuario=" + URLEncoder.encode(login, "UTF-8") + "&senha=" + URLEncoder.encode(senha, "UTF-8");
        try (OutputStream out = con.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        con.getResponseCode();
        return Uri.parse(con.getHeaderField("Location"));
    }

    /**
     * The browser that MainActivity opened for the sign-in: the user approves (or not) at the
     * portal, the browser returns to the app, and the app finishes its sign-in.
     */
    public static void entrarPeloNavegador(ActivityController<MainActivity> home, String login, String senha) throws Exception {
        esperar(() -> {
            Intent aberta = shadowOf(home.get()).peekNextStartedActivity();
            return aberta != null && Intent.ACTION_VIEW.equals(aberta.getAction());
        });
        Uri retorno = aprovarNoPortal(shadowOf(home.get()).getNextStartedActivity().getData(), login, senha);
        ShadowToast.reset();
        home.newIntent(new Intent(Intent.ACTION_VIEW, retorno));
        esperar(() -> ShadowToast.getLatestToast() != null);
    }

    /** The GPS delivers one fix to whoever is waiting for one. */
    public static void entregarLocalizacao(Context context, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts a person sees on the activity's screen, in layout order. */
    public static List<String> textos(Activity activity) {
        List<String> textos = new ArrayList<>();
        coletar(activity.getWindow().getDecorView(), textos);
        return textos;
    }

    private static void coletar(View view, List<String> textos) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            textos.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                coletar(((ViewGroup) view).getChildAt(i), textos);
            }
        }
    }

    /** Draws the activity's window into a PNG (needs @GraphicsMode(NATIVE)). */
    public static void fotografar(Activity activity, File arquivo) throws Exception {
        View tela = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(tela.getWidth(), 1), Math.max(tela.getHeight(), 1), Bitmap.Config.ARGB_8888);
        tela.draw(new Canvas(bitmap));
        arquivo.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(arquivo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
