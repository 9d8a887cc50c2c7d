/*
 * Covers reporting an occurrence. From the home the occurrence button opens the grid, which is
 * filled once a GPS fix is delivered. A cell starts a report screen, and sending delivers a second
 * fix before the report reaches the test server. The audio tests record through AudioActivity,
 * write bytes into the file whose path slot SLOT_ULTIMA_MIDIA holds, and register that path with
 * ShadowMediaPlayer so it plays for 3 s. Sent reports are read back from servidor.occurrences(),
 * and one test queries the list endpoint directly over HTTP. The Cidade Universitária and São
 * Carlos fixes give campusId 1 and 2 in the sent reports.
 */
package br.usp.campus_usp;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import campushost.Hospedeiro;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegistroOcorrenciaTest extends CampusTestBase {

    /**
     * Latitude and longitude pairs, indexed as fix[0] and fix[1] wherever they are delivered.
     */
    private static final double[] CIDADE_UNIVERSITARIA = {-23.5613, -46.7308};
    private static final double[] SAO_CARLOS = {-22.0074, -47.8940};

    /** From the home to the grid, shown for the fix the GPS gives. */
    private OptionsActivity abrirGrade(MainActivity home, double[] fix) {
        OptionsActivity opcoes = abrir(home, R.id.main_ocorrencia_button, OptionsActivity.class).get();
        // The fix is delivered after the grid opens; the grid then shows the cells for that
        // campus.
        Hospedeiro.entregarLocalizacao(app, fix[0], fix[1]);
        return opcoes;
    }

    /** Taps the grid cell showing that icon and opens the report screen it starts. */
    private <T extends SegurancaActivity> ActivityController<T> tocar(OptionsActivity opcoes, int icone, Class<T> tela) {
        GridView grade = opcoes.findViewById(R.id.grid_view);
        for (int i = 0; i < grade.getChildCount(); i++) {
            View botao = grade.getChildAt(i).findViewById(R.id.botao_id);
            // Each cell's button is tagged with its drawable id, so a cell is found by its icon,
            // not its position.
            if (Integer.valueOf(icone).equals(botao.getTag())) {
                botao.performClick();
                Intent intent = shadowOf(opcoes).getNextStartedActivity();
                assertEquals(tela.getName(), intent.getComponent().getClassName());
                // The screen type is checked before the activity is built, so a cell that starts
                // the wrong screen fails here.
                return Robolectric.buildActivity(tela, intent).setup();
            }
        }
        // Reached only when no laid-out cell carries the icon.
        throw new AssertionError("no cell shows icon " + icone);
    }

    private void enviar(ActivityController<? extends SegurancaActivity> tela, String descricao, double[] fix) {
        ((EditText) tela.get().findViewById(R.id.registro_descricao_id)).setText(descricao);
        ShadowToast.reset();
        tela.get().findViewById(R.id.registro_enviar_button).performClick();
        // The fix arrives after the tap, and the report uses it, not the grid's fix; the
        // out-of-area test depends on this.
        Hospedeiro.entregarLocalizacao(app, fix[0], fix[1]);
    }

    /** Opens AudioActivity from the report screen and starts recording. */
    private ActivityController<AudioActivity> comecarAGravar(ActivityController<? extends SegurancaActivity> tela) {
        tela.get().findViewById(R.id.registro_audio_button).performClick();
        ActivityController<AudioActivity> audio = Robolectric.buildActivity(AudioActivity.class,
                shadowOf(tela.get()).getNextStartedActivity()).setup();
        // The same button starts recording, and gravar clicks it a second time to stop.
        audio.get().findViewById(R.id.btnGravar).performClick();
        return audio;
    }

    /** Opens AudioActivity from the report screen, records and stops. */
    private ActivityController<AudioActivity> gravar(ActivityController<? extends SegurancaActivity> tela) {
        ActivityController<AudioActivity> audio = comecarAGravar(tela);
        audio.get().findViewById(R.id.btnGravar).performClick();
        return audio;
    }

    /** The device's recording lands in the file last recorded, which then plays for 3 s. */
    private String noArquivo(byte[] gravado) throws Exception {
        // Recording leaves its file path in this slot, and the test overwrites that file so the
        // upload can be compared byte for byte.
        String caminho = Util.loadKeyPreferences(app, Util.SLOT_ULTIMA_MIDIA);
        try (OutputStream out = new FileOutputStream(caminho)) {
            out.write(gravado);
        }
        // Registers a 3000 ms duration for the path, so ShadowMediaPlayer can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(caminho), new ShadowMediaPlayer.MediaInfo(3000, 0));
        return caminho;
    }

    @Test
    public void registroDeSegurancaComAudioChegaAoServidorEAoMapa() throws Exception {
        MainActivity home = entrar().get();
        OptionsActivity opcoes = abrirGrade(home, CIDADE_UNIVERSITARIA);
        ActivityController<SegurancaActivity> seguranca = tocar(opcoes, R.drawable.ic_furto_roubo_borda_100dp, SegurancaActivity.class);
        assertEquals("Furto/Roubo", ((TextView) seguranca.get().findViewById(R.id.registro_tipo_id)).getText().toString());

        // A clip recorded and then cancelled is not attached.
        gravar(seguranca).get().findViewById(R.id.cancel_audio).performClick();
        // The report screen refreshes its attachment label on resume.
        seguranca.pause().resume();
        assertNull(DataModel.getInstance(app).getPathFileAudio());
        assertTrue(Hospedeiro.textos(seguranca.get()).contains("Nenhum áudio anexado."));

        // Record, stop, the device's recording lands in the file, play and pause it, attach.
        ActivityController<AudioActivity> audio = gravar(seguranca);
        byte[] gravado = {'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3, (byte) 0xfe};
        // The recording path lies inside the app's files directory.
        assertTrue(noArquivo(gravado).startsWith(app.getFilesDir().getPath()));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // While the clip plays, recording is disabled; the second tap pauses it and enables
        // recording again.
        audio.get().findViewById(R.id.btnPlay).performClick();
        assertFalse(audio.get().findViewById(R.id.btnGravar).isEnabled());
        audio.get().findViewById(R.id.btnPlay).performClick();
        assertTrue(audio.get().findViewById(R.id.btnGravar).isEnabled());
        audio.get().findViewById(R.id.attach_audio).performClick();
        seguranca.pause().resume();
        assertTrue(Hospedeiro.textos(seguranca.get()).contains("Áudio anexado."));

        enviar(seguranca, "Levaram minha bicicleta", CIDADE_UNIVERSITARIA);
        Hospedeiro.esperar(() -> seguranca.get().isFinishing());
        assertEquals("Uma nova ocorrência foi registrada para a Guarda Universitaria.", ShadowToast.getTextOfLatestToast());
        // A sent report clears the attached audio path.
        assertNull(DataModel.getInstance(app).getPathFileAudio());

        assertEquals(1, servidor.occurrences().size());
        JsonObject o = servidor.occurrences().get(0);
        assertEquals("Levaram minha bicicleta", o.get("textoDescricao").getAsString());
        // Furto/Roubo is sent as naturezaId 4, and the Cidade Universitária fix as campusId 1.
        assertEquals(4, o.get("naturezaId").getAsInt());
        assertEquals(1, o.get("campusId").getAsInt());
        // The audio travels Base64-encoded, and decoding must give back exactly the bytes written.
        assertArrayEquals(gravado, Base64.decode(o.get("audio").getAsString(), Base64.DEFAULT));
        assertEquals("1234567", o.get("numeroUspUsuario").getAsString());

        // The map's query for campus 1 lists it.
        String lista = listarOcorrenciasDoCampus1(DataModel.getInstance(app).getTokenUSP());
        // The list is also passed as the failure message, so a miss shows what the server
        // returned.
        assertTrue(lista, lista.contains("\"id\":\"" + o.get("id").getAsString() + "\""));
    }

    @Test
    public void novoAudioTocaNoLugarDoPausadoECadaPlayerELiberado() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects each shadow player as it is created, in order, to check later that each one is
        // released.
        ShadowMediaPlayer.setCreateListener((player, sombra) -> players.add(sombra));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<AudioActivity> audio = gravar(tocar(abrirGrade(entrar().get(), CIDADE_UNIVERSITARIA),
                R.drawable.ic_furto_roubo_borda_100dp, SegurancaActivity.class));
        View play = audio.get().findViewById(R.id.btnPlay);
        View gravar = audio.get().findViewById(R.id.btnGravar);
        noArquivo(new byte[]{1});
        play.performClick();
        // The second tap pauses the first clip.
        play.performClick();
        // Paused, a new clip is recorded: play starts it on a new player.
        gravar.performClick();
        gravar.performClick();
        noArquivo(new byte[]{2});
        play.performClick();
        // A second player was created for the new clip, and the first was released (END).
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        // Played to its end and played again; then the screen is left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        play.performClick();
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
        audio.pause().stop().destroy();
        // Destroying the screen releases the third player too.
        assertEquals(ShadowMediaPlayer.State.END, players.get(2).getState());
    }

    @Test
    public void voltarPelaBarraDuranteAGravacaoEncerraOArquivo() throws Exception {
        ActivityController<AudioActivity> audio = comecarAGravar(tocar(abrirGrade(entrar().get(), CIDADE_UNIVERSITARIA),
                R.drawable.ic_furto_roubo_borda_100dp, SegurancaActivity.class));
        // Up while recording finishes the audio screen.
        shadowOf(audio.get()).clickMenuItem(android.R.id.home);
        assertTrue(audio.get().isFinishing());
        audio.pause().stop().destroy();
        // The path is kept as the latest media once the recorder has stopped.
        assertNotNull(Util.loadKeyPreferences(app, Util.SLOT_ULTIMA_MIDIA));
    }

    @Test
    public void gradeDoInteriorEPedidoDeServicoSemAudio() throws Exception {
        MainActivity home = entrar().get();
        OptionsActivity opcoes = abrirGrade(home, SAO_CARLOS);
        GridView grade = opcoes.findViewById(R.id.grid_view);
        // The São Carlos grid must show these twelve icons in this order.
        List<Integer> interior = Arrays.asList(R.drawable.ic_furto_roubo_borda_100dp, R.drawable.ic_sequestro_android_borda_100dp,
                R.drawable.ic_atividade_supeita_borda_100dp, R.drawable.ic_vandalismo_borda_100dp,
                R.drawable.ic_acidente_borda_100dp, R.drawable.ic_buracos_borda_100dp, R.drawable.ic_iluminacao_borda_100dp,
                R.drawable.ic_vazamento_agua_borda_100dp, R.drawable.ic_animais_borda_100dp,
                R.drawable.ic_incendio_borda_100dp, R.drawable.ic_emergencia_borda_100dp, R.drawable.ic_violencia_borda_100dp);
        assertEquals(12, grade.getAdapter().getCount());
        // Only laid-out cells are compared, while the adapter count covers all twelve.
        for (int i = 0; i < grade.getChildCount(); i++) {
            assertEquals(interior.get(i), grade.getChildAt(i).findViewById(R.id.botao_id).getTag());
        }

        ActivityController<SegurancaActivity> animais = tocar(opcoes, R.drawable.ic_animais_borda_100dp, SegurancaActivity.class);
        // The animals cell starts the security screen with type 1 in the TYPE_OCCOR extra.
        assertEquals(1, animais.get().getIntent().getIntExtra(OptionsActivity.TYPE_OCCOR, -1));

        // The lighting cell starts PrefeituraActivity instead, which the type bound on tocar
        // requires to be a SegurancaActivity.
        ActivityController<PrefeituraActivity> prefeitura = tocar(opcoes, R.drawable.ic_iluminacao_borda_100dp, PrefeituraActivity.class);
        enviar(prefeitura, "Poste apagado", SAO_CARLOS);
        Hospedeiro.esperar(() -> prefeitura.get().isFinishing());
        JsonObject o = servidor.occurrences().get(0);
        // Lighting is sent as naturezaId 3 and São Carlos as campusId 2; with no clip attached,
        // audio is an empty string.
        assertEquals(3, o.get("naturezaId").getAsInt());
        assertEquals(2, o.get("campusId").getAsInt());
        assertEquals("Poste apagado", o.get("textoDescricao").getAsString());
        assertEquals("", o.get("audio").getAsString());
    }

    @Test
    public void foraDoCampusOuTokenRecusadoMantemATela() throws Exception {
        MainActivity home = entrar().get();
        OptionsActivity opcoes = abrirGrade(home, CIDADE_UNIVERSITARIA);
        ActivityController<SegurancaActivity> tela = tocar(opcoes, R.drawable.ic_incendio_borda_100dp, SegurancaActivity.class);

        // Although the grid was opened in campus, the send-time fix lies outside the service area
        // and is refused with a toast.
        enviar(tela, "Fumaça no prédio", new double[]{-23.6000, -46.6000});
        Hospedeiro.esperar(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Esta fora da área do serviço de segurança..", ShadowToast.getTextOfLatestToast());

        // A token the server never issued: its refusal shows and the screen stays.
        DataModel dados = DataModel.getInstance(app);
        dados.setUsuario(app, "token-nunca-emitido", dados.getMyUSPNumber(), dados.getMyName(), dados.getMyUSPEmail());
        enviar(tela, "Fumaça no prédio", CIDADE_UNIVERSITARIA);
        // The server's token refusal appears as an alert dialog, not a toast.
        Hospedeiro.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Token inválido", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(tela.get().isFinishing());
        // Neither attempt reached the server's stored occurrences.
        assertTrue(servidor.occurrences().isEmpty());
    }

    /** The map's listarOcorrencias query: campus 1, all nine groups, 7 days. */
    private String listarOcorrenciasDoCampus1(String token) throws Exception {
        // Posts straight to the server, bypassing the app, with the key header it expects.
        HttpURLConnection con = (HttpURLConnection) new URL(servidor.url() + "/wsseguranca/listarOcorrencias").openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("DEV-USP-MOBILE", "YOUR_DEV_USP_MOBILE_KEY");
        // The body is built by concatenation, so the token is inserted exactly as given.
        String corpo = "{\"listarOcorrencias\":{\"token\":\"" + token + "\",\"campusId\":1"
                + ",\"intervaloDias\":7,\"naturezaId\":[true,true,true,true,true,true,true,true,true]}}";
        try (OutputStream out = con.getOutputStream()) {
            out.write(corpo.getBytes(StandardCharsets.UTF_8));
        }
        // Parsing and reserializing gives compact JSON, so the caller's contains check on
        // "id":"..." does not depend on the server's spacing.
        return JsonParser.parseReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8)).toString();
    }
}
