/*
 * Tests sign-in through the portal. A successful sign-in stores the user and campus list and
 * subscribes the device token on the test server. That data survives a rebuild of the in-memory
 * model. A rejected sign-in leaves no user and no subscription and can be retried.
 */
package br.usp.campus_usp;

import br.usp.campus_usp.fcm.CampusFirebaseMessagingService;

import campushost.Hospedeiro;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class EntradaTest extends CampusTestBase {

    @Test
    public void entradaGuardaUsuarioECampusInscreveONotificadorEVoltaAposReiniciar() throws Exception {
        // The messaging service gets a device token before sign-in; the test then checks that the
        // server linked it to the new session token.
        Robolectric.buildService(CampusFirebaseMessagingService.class).create().get().onNewToken("token-do-aparelho");
        entrar();

        DataModel dataModel = DataModel.getInstance(app);
        String token = dataModel.getTokenUSP();
        // The server maps the session token back to the USP number used to sign in.
        assertEquals("1234567", servidor.accessTokens().get(token));
        assertEquals("Maria da Silva", dataModel.getMyName());
        assertEquals("maria.silva@usp.br", dataModel.getMyUSPEmail());
        assertEquals(3, dataModel.getListCampus().size());
        assertEquals("token-do-aparelho", servidor.subscriptions().get(token));

        // O processo morre: só as preferências restam, e Util.reloadDataUser as traz de volta.
        Field instancia = DataModel.class.getDeclaredField("mInstance");
        // Clearing the singleton acts like process death; getInstance then has to rebuild from
        // preferences.
        instancia.setAccessible(true);
        instancia.set(null, null);
        DataModel reiniciado = DataModel.getInstance(app);
        assertEquals(token, reiniciado.getTokenUSP());
        assertEquals("1234567", reiniciado.getMyUSPNumber());
        // Index 1 of the three campuses the server sent at sign-in.
        assertEquals("São Carlos", reiniciado.getListCampus().get(1).getCampusName());
    }

    @Test
    public void portalQueNaoAprovaNaoDeixaUsuario() throws Exception {
        // Same preference slot 4 that entrar() writes before the app opens.
        Util.saveKeyPreferences(app, 4, "false");
        ActivityController<MainActivity> home = abrirApp();
        // Wrong password, so the portal refuses and no session token is stored.
        Hospedeiro.entrarPeloNavegador(home, "1234567", "senha-errada");

        assertEquals("Acesso não autorizado pelo portal.", ShadowToast.getTextOfLatestToast());
        assertNull(DataModel.getInstance(app).getTokenUSP());
        assertEquals(0, servidor.subscriptions().size());

        // De volta à tela inicial, o portal é aberto de novo e a entrada pode ser refeita.
        home.pause().resume();
        // Resuming the home reopened the portal, so the right password now signs in.
        Hospedeiro.entrarPeloNavegador(home, "1234567", "senha123");
        assertEquals("Bem-vindo, Maria da Silva", ShadowToast.getTextOfLatestToast());
        assertEquals("1234567", servidor.accessTokens().get(DataModel.getInstance(app).getTokenUSP()));
    }
}
