/*
 * Drives the notifications flow in Robolectric. The home screen's notifications button starts
 * NotificacaoActivity, whose list is filled from the test server, and tapping a row starts
 * NotificacaoDetalheActivity. The helpers abrirLista, novas and tocar chain these steps, and each
 * one reads the intent that the previous activity started through its shadow. Both tests call
 * instalar and then open the app again, to check that the read mark, the query date and the
 * new-message flag come back through the preferences. The base class supplies entrar, abrirApp,
 * instalar, app and servidor.
 */
package br.usp.campus_usp;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.usp.campus_usp.fcm.CampusFirebaseMessagingService;

import campushost.Hospedeiro;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// A tall screen, so the four rows show at once.
@Config(qualifiers = "h800dp")
public class NotificacaoTest extends CampusTestBase {

    /**
     * Clicks the home's notifications button, builds the list activity from the intent that click
     * started, and returns only once four rows are laid out. Callers index rows 0 and 1 directly,
     * so they depend on this wait.
     */
    static ActivityController<NotificacaoActivity> abrirLista(MainActivity home) throws Exception {
        home.findViewById(R.id.main_notificacoes_button).performClick();
        ActivityController<NotificacaoActivity> lista = Robolectric.buildActivity(NotificacaoActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        ListView listView = lista.get().findViewById(R.id.listview);
        Hospedeiro.esperar(() -> listView.getChildCount() == 4);
        return lista;
    }

    /**
     * Counts the rows whose new-item image is visible. It checks only laid-out children, not the
     * adapter, so it reflects what is drawn.
     */
    private static int novas(ListView listView) {
        int n = 0;
        for (int i = 0; i < listView.getChildCount(); i++) {
            if (listView.getChildAt(i).findViewById(R.id.id_notificacao_nova_imageview).getVisibility() == View.VISIBLE) n++;
        }
        return n;
    }

    private static NotificacaoDetalheActivity tocar(ActivityController<NotificacaoActivity> lista, int linha) {
        ListView listView = lista.get().findViewById(R.id.listview);
        // The row index is passed as both the position and the id.
        listView.performItemClick(listView.getChildAt(linha), linha, linha);
        Intent detalhe = shadowOf(lista.get()).getNextStartedActivity();
        // Fails here if the tap started anything other than the detail screen.
        assertEquals(NotificacaoDetalheActivity.class.getName(), detalhe.getComponent().getClassName());
        return Robolectric.buildActivity(NotificacaoDetalheActivity.class, detalhe).setup().get();
    }

    @Test
    public void listaDoServidorComNovasLidasEDetalheComImagem() throws Exception {
        ActivityController<NotificacaoActivity> lista = abrirLista(entrar().get());
        ListView listView = lista.get().findViewById(R.id.listview);
        List<String> textos = Hospedeiro.textos(lista.get());
        assertTrue(textos.contains("Obras na Avenida Professor Luciano Gualberto"));
        assertTrue(textos.contains("Trânsito desviado até sexta-feira"));
        assertTrue(textos.contains("Desfibriladores disponíveis"));
        // dtaenv is 2 and 26 hours before the stand-in started, shown as dd/MM/yyyy HH:mm.
        long[] datas = new long[2];
        for (int i = 0; i < 2; i++) {
            TextView data = listView.getChildAt(i).findViewById(R.id.id_data_hora_textview);
            // Parses the shown text back to milliseconds at minute precision. The two send times
            // differ by whole hours, so the gap between the rows comes out exact, 86,400,000 ms.
            datas[i] = new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(data.getText().toString()).getTime();
        }
        // The first row is the newer one, so the list runs newest first.
        assertEquals(24 * 3600000L, datas[0] - datas[1]);
        assertTrue(datas[0] < System.currentTimeMillis() - 2 * 3600000L);
        // Never queried before: all are new.
        assertEquals(4, novas(listView));

        // Opening row 0 marks it read.
        NotificacaoDetalheActivity detalhe = tocar(lista, 0);
        assertTrue(Hospedeiro.textos(detalhe).contains(
                "A pista sentido Portão 1 está interditada para obras. Use a Rua do Matão como alternativa."));
        ImageView imagem = detalhe.findViewById(R.id.id_image_notificao_detalhe_imageview);
        // The image loads in the background, so the test polls until a drawable is set.
        Hospedeiro.esperar(() -> imagem.getDrawable() != null);
        // The list picks up the read mark on its own, and the count drops from 4 to 3.
        Hospedeiro.esperar(() -> novas(listView) == 3);
        TextView titulo = listView.getChildAt(0).findViewById(R.id.id_texto_linha_1);
        // A read title is drawn in translucent black, #99000000.
        assertEquals(Color.parseColor("#99000000"), titulo.getCurrentTextColor());
        lista.pause().stop();

        // The app restarts: the read mark and the query date come back from the preferences.
        instalar();
        lista = abrirLista(abrirApp().get());
        ListView depois = lista.get().findViewById(R.id.listview);
        // Every row was returned by the saved query before the restart, so none is new now.
        assertEquals(0, novas(depois));
        titulo = depois.getChildAt(0).findViewById(R.id.id_texto_linha_1);
        assertEquals(Color.parseColor("#99000000"), titulo.getCurrentTextColor());
        titulo = depois.getChildAt(1).findViewById(R.id.id_texto_linha_1);
        // Only row 0 was opened, so row 1 keeps the unread black title.
        assertEquals(Color.BLACK, titulo.getCurrentTextColor());

        detalhe = tocar(lista, 1);
        assertTrue(Hospedeiro.textos(detalhe).contains("Guarda Universitária: novo telefone de plantão"));
        Hospedeiro.esperar(() -> true);
        // The second notification has no image, so the detail view stays empty.
        assertNull(((ImageView) detalhe.findViewById(R.id.id_image_notificao_detalhe_imageview)).getDrawable());
    }

    @Test
    public void mensagemRecebidaMarcaATelaInicialAteAbrirALista() throws Exception {
        ActivityController<MainActivity> home = entrar();
        View marca = home.get().findViewById(R.id.main_nova_mensagem_id);
        assertEquals(View.GONE, marca.getVisibility());

        // Delivers an empty message straight to the messaging service. Only its arrival matters,
        // not its content.
        Robolectric.buildService(CampusFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(new Bundle()));
        // The home reads the flag when resumed, so it is paused and resumed before the check.
        home.pause().resume();
        assertEquals(View.VISIBLE, marca.getVisibility());

        // The mark lasts across a restart (slot 11).
        instalar();
        home = abrirApp();
        assertEquals(View.VISIBLE, home.get().findViewById(R.id.main_nova_mensagem_id).getVisibility());

        // Opening the list clears the flag in memory and writes N to slot 11, so the home hides
        // the mark on its next resume.
        abrirLista(home.get());
        home.pause().resume();
        assertEquals(View.GONE, home.get().findViewById(R.id.main_nova_mensagem_id).getVisibility());
        assertFalse(DataModel.getInstance(app).isNovaMensagem());
        assertEquals("N", Util.loadKeyPreferences(app, 11));
    }
}
