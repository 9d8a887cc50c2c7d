/*
 * Walks the first-run path. The home starts the terms screen before any login, and its pages are
 * stepped with the toolbar's previous and next items. Accepting leads through an implicit settings
 * action to the phone screen, and the browser login then completes. To mimic a new process, the
 * test clears the mInstance static of DataModel and DataAccess by reflection and opens the app
 * again, checking that the phone and USP number come back from the preferences. The second test
 * opens the terms from a logged-in home, where the accept button is not shown, and leaves through
 * up navigation under the SombraAtividade shadow.
 */
package br.usp.campus_usp;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import campushost.Hospedeiro;
import campushost.SombraAtividade;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PrimeiroUsoTest extends CampusTestBase {

    /**
     * The terms screen's menu is on the toolbar that appcompat installs as action_bar, so its
     * items are read from there.
     */
    private static Menu menu(AgreementActivity termos) {
        return ((Toolbar) termos.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    @Test
    public void primeiroUsoTermosTelefoneEntradaESemTermosDepoisDeReiniciar() throws Exception {
        ActivityController<MainActivity> home = abrirApp();
        Intent i = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(AgreementActivity.class.getName(), i.getComponent().getClassName());
        // The extra asks the terms screen to show its accept button.
        assertTrue(i.getBooleanExtra(AgreementActivity.BUTTON_TO_SHOW, false));
        assertNull("sem entrada antes dos termos", shadowOf(home.get()).getNextStartedActivity());
        home.pause().stop();

        AgreementActivity termos = Robolectric.buildActivity(AgreementActivity.class, i).setup().get();
        assertFalse(menu(termos).findItem(R.id.action_previous).isEnabled());
        assertEquals("Próximo", menu(termos).findItem(R.id.action_next).getTitle().toString());
        shadowOf(termos).clickMenuItem(R.id.action_next);
        // The page change is not immediate, so the test waits for the previous item to become
        // enabled.
        Hospedeiro.esperar(() -> menu(termos).findItem(R.id.action_previous).isEnabled());
        assertEquals("Termos de Uso", termos.getSupportActionBar().getTitle().toString());
        assertEquals("Concluir", menu(termos).findItem(R.id.action_next).getTitle().toString());
        // On the last page Concluir stays disabled, and acceptance goes through the accept button
        // instead.
        assertFalse(menu(termos).findItem(R.id.action_next).isEnabled());
        shadowOf(termos).clickMenuItem(R.id.action_previous);
        Hospedeiro.esperar(() -> !menu(termos).findItem(R.id.action_previous).isEnabled());
        assertEquals("Uso do Aplicativo", termos.getSupportActionBar().getTitle().toString());
        shadowOf(termos).clickMenuItem(R.id.action_next);
        // The accept view exists only once the last page has been inflated.
        Hospedeiro.esperar(() -> termos.findViewById(R.id.accept_id) != null);
        assertEquals(View.VISIBLE, termos.findViewById(R.id.accept_id).getVisibility());
        termos.findViewById(R.id.accept_id).performClick();
        assertTrue(termos.isFinishing());
        assertEquals("false", Util.loadKeyPreferences(app, 4));

        i = shadowOf(termos).getNextStartedActivity();
        assertEquals(AgreementActivity.ACTION_SETTINGS, i.getAction());
        // The intent carries only an action, and the package manager resolves it to
        // SettingsActivity.
        assertEquals(SettingsActivity.class.getName(), app.getPackageManager().resolveActivity(i, 0).activityInfo.name);
        SettingsActivity telefone = Robolectric.buildActivity(SettingsActivity.class, i).setup().get();
        // On first run the phone screen shows no up arrow and hides the notifications switch.
        assertEquals(0, telefone.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals(View.INVISIBLE, telefone.findViewById(R.id.switchcompat).getVisibility());
        telefone.onBackPressed();
        assertFalse("Voltar não sai antes de salvar", telefone.isFinishing());
        EditText campo = telefone.findViewById(R.id.my_phone_number);
        // Characters are appended one at a time so that the formatter runs on each edit;
        // 11987654321 becomes (11) 98765-4321.
        for (char c : "11987654321".toCharArray()) {
            campo.append(String.valueOf(c));
        }
        assertEquals("(11) 98765-4321", campo.getText().toString());
        telefone.findViewById(R.id.ok_pone_button).performClick();
        assertTrue(telefone.isFinishing());
        assertEquals("(11) 98765-4321", Util.loadKeyPreferences(app, 3));
        assertEquals("(11) 98765-4321", DataModel.getInstance(app).getMyPhoneNumber());

        // The home was stopped before the terms opened, so it is restarted before the login.
        home.restart().resume();
        Hospedeiro.entrarPeloNavegador(home, "1234567", "senha123");
        assertEquals("Bem-vindo, Maria da Silva", ShadowToast.getTextOfLatestToast());

        // Outro processo: nada em memória, só as preferências.
        for (Class<?> singleton : new Class<?>[]{DataModel.class, DataAccess.class}) {
            Field instancia = singleton.getDeclaredField("mInstance");
            instancia.setAccessible(true);
            // The field is static, so a null receiver is passed when setting it.
            instancia.set(null, null);
        }
        MainActivity depois = abrirApp().get();
        assertNull("nem termos nem nova entrada", shadowOf(depois).getNextStartedActivity());
        assertEquals("(11) 98765-4321", DataModel.getInstance(app).getMyPhoneNumber());
        assertEquals("1234567", DataModel.getInstance(app).getMyUSPNumber());
    }

    @Test
    @Config(shadows = SombraAtividade.class)
    public void termosDaTelaInicialSemAceiteEUpVoltaParaInicio() throws Exception {
        MainActivity home = entrar().get();
        home.findViewById(R.id.main_termos_button).performClick();
        Intent i = shadowOf(home).getNextStartedActivity();
        AgreementActivity termos = Robolectric.buildActivity(AgreementActivity.class, i).setup().get();
        shadowOf(termos).clickMenuItem(R.id.action_next);
        Hospedeiro.esperar(() -> termos.findViewById(R.id.accept_id) != null);
        // Opened from the home, the accept view exists but is invisible.
        assertEquals(View.INVISIBLE, termos.findViewById(R.id.accept_id).getVisibility());
        shadowOf(termos).clickMenuItem(android.R.id.home);
        assertTrue(termos.isFinishing());
        // Up finishes the terms and explicitly starts MainActivity.
        Intent volta = shadowOf(termos).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), volta.getComponent().getClassName());
    }
}
