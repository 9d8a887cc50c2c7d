/*
 * Tests two home screens. The guard screen locates the user, picks the nearest campus and shows
 * its guard phone behind a wait dialog. The privacy screen loads the portal's page when online and
 * a bundled asset when offline. The failure cases check that the guard screen shows a toast,
 * leaves the phone empty and closes the dialog.
 */
package br.usp.campus_usp;

import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import campushost.Hospedeiro;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GuardaPoliticaTest extends CampusTestBase {

    @Test
    public void telefoneDaGuardaDoCampusMaisProximo() throws Exception {
        MainActivity home = entrar().get();
        InformationActivity guarda = abrir(home, R.id.main_guarda_button, InformationActivity.class).get();
        // The wait dialog is up while the location request is pending.
        Dialog aguarde = ShadowDialog.getLatestDialog();
        assertTrue(aguarde.isShowing());
        // Delivering the fix lets the screen choose the nearest campus from the stored list and
        // fill its phone.
        Hospedeiro.entregarLocalizacao(guarda, -23.5600, -46.7300);
        assertEquals("(11) 3091-4444", ((TextView) guarda.findViewById(R.id.phone_guard_id)).getText().toString());
        assertFalse(aguarde.isShowing());
    }

    @Test
    public void semLocalizacaoOuSemListaDeCampusAvisaEFechaOAguarde() throws Exception {
        MainActivity home = entrar().get();
        InformationActivity guarda = abrir(home, R.id.main_guarda_button, InformationActivity.class).get();
        // Latitude 0 is taken by the screen as no location: it shows a toast and leaves the phone
        // empty.
        Hospedeiro.entregarLocalizacao(guarda, 0, -46.7300);
        assertEquals("Ative o sistema de localização do seu aparelho.", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) guarda.findViewById(R.id.phone_guard_id)).getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, SingleLocationProvider posts a null location instead of asking
        // for a fix.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        abrir(home, R.id.main_guarda_button, InformationActivity.class);
        // The null is posted to the main looper, so it must run before the toast exists.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Não foi possível obter a sua localização.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Re-enabled so the next case gets a real fix.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // An empty campus list leaves no campus to choose, which ends in the generic error toast.
        DataModel.getInstance(app).setListCampus("[]");
        guarda = abrir(home, R.id.main_guarda_button, InformationActivity.class).get();
        Hospedeiro.entregarLocalizacao(guarda, -23.5600, -46.7300);
        assertEquals("Ocorreu um erro inesperado. Tente novamente", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) guarda.findViewById(R.id.phone_guard_id)).getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void politicaDoPortalConectadoEDoAplicativoSemRede() throws Exception {
        MainActivity home = entrar().get();
        PrivacyPolicyActivity politica = abrir(home, R.id.main_privacidade_button, PrivacyPolicyActivity.class).get();
        WebView pagina = politica.findViewById(R.id.webViewPrivacyPolicy);
        // Online, the page comes from the server's base URL with the mobile flag.
        assertEquals(DataAccess.BASE + "/mobile/politica_privacidade/app.jsp?mobile=1", shadowOf(pagina).getLastLoadedUrl());

        // Clearing the active network makes the screen treat the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        politica = abrir(home, R.id.main_privacidade_button, PrivacyPolicyActivity.class).get();
        pagina = politica.findViewById(R.id.webViewPrivacyPolicy);
        assertEquals("file:///android_asset/index.html", shadowOf(pagina).getLastLoadedUrl());
        // The asset must contain the policy heading, so the offline page shows real content.
        try (InputStream html = app.getAssets().open("index.html")) {
            // The \A delimiter reads the whole stream as a single token.
            assertTrue(new Scanner(html, "UTF-8").useDelimiter("\\A").next().contains("<h1>Política de Privacidade</h1>"));
        }
    }
}
