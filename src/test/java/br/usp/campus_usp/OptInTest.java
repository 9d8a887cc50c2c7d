/*
 * Tests the settings screen's choice to receive notifications. salvar expects the switch in the
 * opposite state, flips it, taps save and waits for the toast that each request ends with. The
 * server records each user's choice, read back with servidor.optIn by USP number, and slot 9 of
 * the preferences keeps it locally as S or N. The other tests swap the session token for one the
 * server refuses, then check that the refusal is shown and that the stored choice is left as it
 * was.
 */
package br.usp.campus_usp;

import androidx.appcompat.widget.SwitchCompat;

import campushost.Hospedeiro;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OptInTest extends CampusTestBase {

    private static void salvar(SettingsActivity tela, boolean receber) throws Exception {
        SwitchCompat chave = tela.findViewById(R.id.switchcompat);
        // The assertion also checks that the screen opened showing the choice saved before.
        assertEquals(!receber, chave.isChecked());
        chave.setChecked(receber);
        // Cleared so that the wait below sees only the toast from this save.
        ShadowToast.reset();
        tela.findViewById(R.id.ok_pone_button).performClick();
        Hospedeiro.esperar(() -> ShadowToast.getLatestToast() != null);
    }

    @Test
    public void escolhaDeReceberChegaAoServidorEFicaGuardada() throws Exception {
        MainActivity home = entrar().get();
        SettingsActivity tela = abrir(home, R.id.main_configuracoes_button, SettingsActivity.class).get();
        salvar(tela, true);
        assertEquals("Configurações salvas!", ShadowToast.getTextOfLatestToast());
        // A successful save closes the screen.
        assertTrue(tela.isFinishing());
        assertEquals("S", Util.loadKeyPreferences(app, 9));
        assertEquals("S", servidor.optIn("1234567"));

        tela = abrir(home, R.id.main_configuracoes_button, SettingsActivity.class).get();
        salvar(tela, false);
        assertEquals("N", servidor.optIn("1234567"));
    }

    @Test
    public void depoisDeUmaRecusaSalvarDeNovoEnviaOutroPedido() throws Exception {
        MainActivity home = entrar().get();
        DataModel dados = DataModel.getInstance(app);
        String token = dados.getTokenUSP();
        // Only the token changes; the number, name and email are passed back unchanged.
        dados.setUsuario(app, "token-nunca-emitido", dados.getMyUSPNumber(), dados.getMyName(), dados.getMyUSPEmail());
        SettingsActivity tela = abrir(home, R.id.main_configuracoes_button, SettingsActivity.class).get();
        salvar(tela, true);
        assertEquals("Token inválido", ShadowToast.getTextOfLatestToast());

        // With the user's own token back, a new tap on the same screen saves.
        dados.setUsuario(app, token, dados.getMyUSPNumber(), dados.getMyName(), dados.getMyUSPEmail());
        // The switch is still on from salvar, so only the save button is tapped again.
        ShadowToast.reset();
        tela.findViewById(R.id.ok_pone_button).performClick();
        Hospedeiro.esperar(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Configurações salvas!", ShadowToast.getTextOfLatestToast());
        assertEquals("S", servidor.optIn("1234567"));
    }

    @Test
    public void tokenRecusadoMostraOsAvisosEMantemAEscolha() throws Exception {
        // A kept session whose token the server never issued.
        Util.saveKeyPreferences(app, 4, "false");
        Util.saveKeyPreferences(app, Util.SLOT_TOKEN, "token-desconhecido");
        Util.saveKeyPreferences(app, 9, "S");
        MainActivity home = abrirApp().get();

        ShadowToast.reset();
        home.findViewById(R.id.main_notificacoes_button).performClick();
        Robolectric.buildActivity(NotificacaoActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        Hospedeiro.esperar(() -> ShadowToast.getLatestToast() != null);
        // The notifications screen shows a generic error toast for the refused token.
        assertEquals("Não foi possível atender a sua solitação. Tente mais tarde", ShadowToast.getTextOfLatestToast());

        SettingsActivity tela = abrir(home, R.id.main_configuracoes_button, SettingsActivity.class).get();
        salvar(tela, false);
        assertEquals("Token inválido", ShadowToast.getTextOfLatestToast());
        // On a refusal the screen stays open, so the user can retry.
        assertFalse(tela.isFinishing());
        assertTrue(DataModel.getInstance(app).isPermissaoReceberNotificacao());
        assertEquals("S", Util.loadKeyPreferences(app, 9));
        // The server recorded no opt-in at all.
        assertTrue(servidor.optIns().isEmpty());
    }
}
