/*
 * Tests the occurrence map and the defibrillator map against the test server's data. localizar
 * delivers a GPS fix and waits while a progress dialog is showing. filtrar ticks checkboxes in the
 * filter drawer by row. marcadores reads the marker rows that the map view shows as TextViews, and
 * titulos and icone read their text and left drawable. The cases cover the marker list and info
 * window, filters kept across visits, recycled drawer rows, blank coordinates in parsing, the
 * nearest defibrillator, a list that loads late and a campus with none.
 */
package br.usp.campus_usp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import campushost.Hospedeiro;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MapasTest extends CampusTestBase {

    /**
     * User position used by most cases, in the Cidade Universitária.
     */
    private static final LatLng CIDADE = new LatLng(-23.5613, -46.7308);

    @Test
    public void mapaDeOcorrenciasMostraAsDoCampusComAReportadaPeloApp() throws Exception {
        MainActivity home = entrar().get();
        // Um vandalismo (tipo 8) reportado pela tela de registro, na Cidade Universitária.
        Robolectric.buildActivity(SegurancaActivity.class, new Intent(app, SegurancaActivity.class)
                .putExtra(OptionsActivity.TYPE_OCCOR, 8)).setup().get().findViewById(R.id.registro_enviar_button).performClick();
        // The record screen is waiting for a location; this fix lets it send the occurrence, and
        // the test waits until the server holds one.
        Hospedeiro.entregarLocalizacao(app, -23.5600, -46.7300);
        Hospedeiro.esperar(() -> servidor.occurrences().size() == 1);

        // Opened only after the report reached the server, so the map's load includes it.
        Activity mapa = abrir(home, R.id.main_mapa_button, MapActivity.class).get();
        localizar(CIDADE);
        // Expected marker titles in order, with the occurrence just reported first.
        assertEquals(Arrays.asList("Vandalismo", "Furto", "Atividade suspeita", "Acidente de trânsito",
                "Animais no campus", "Emergência médica"), titulos(mapa));
        // Index 1 is the theft marker; its icon must be the theft map drawable.
        TextView furto = marcadores(mapa).get(1);
        assertEquals(R.drawable.ic_furto_mapa, icone(furto));
        furto.performClick();
        // The expected date is computed as yesterday, and the info text must show it as dd/MM/yyyy
        // followed by the time.
        String ontem = LocalDate.now().minusDays(1).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        assertTrue(Hospedeiro.textos(mapa).contains(ontem + " às 14:20"));
    }

    @Test
    public void filtrosDeTipoEPeriodoPedemDeNovoESeGuardam() throws Exception {
        MainActivity home = entrar().get();
        // Sem provedor de localização o mapa avisa, sem cair.
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off the map only shows a toast.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        abrir(home, R.id.main_mapa_button, MapActivity.class);
        assertEquals("Não foi possível obter localização do usuário...", ShadowToast.getTextOfLatestToast());
        // Re-enabled for the rest of the test.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        ActivityController<MapActivity> controle = abrir(home, R.id.main_mapa_button, MapActivity.class);
        Activity mapa = controle.get();
        localizar(CIDADE);
        filtrar(mapa, 5); // Roubo/ Furto desligado
        assertEquals(Arrays.asList("Atividade suspeita", "Acidente de trânsito", "Animais no campus",
                "Emergência médica"), titulos(mapa));
        // The period filter keeps only recent occurrences, and two remain.
        filtrar(mapa, 11); // última semana: 7 dias
        assertEquals(Arrays.asList("Atividade suspeita", "Acidente de trânsito"), titulos(mapa));
        // Widening the period to the last quarter brings back older occurrences, which are listed
        // after the recent ones.
        filtrar(mapa, 13); // último trimestre: 90 dias
        assertEquals(Arrays.asList("Atividade suspeita", "Acidente de trânsito", "Animais no campus",
                "Emergência médica", "Vandalismo", "Violência contra mulheres"), titulos(mapa));
        filtrar(mapa, 11);
        // The screen is destroyed with the last-week filter set, so the next visit must read it
        // back.
        controle.pause().stop().destroy();

        // Os filtros voltam das preferências na vez seguinte.
        mapa = abrir(home, R.id.main_mapa_button, MapActivity.class).get();
        // No drawer taps this time: the two titles come from the saved filters.
        localizar(CIDADE);
        assertEquals(Arrays.asList("Atividade suspeita", "Acidente de trânsito"), titulos(mapa));
        // Turning off the two types left makes the result empty; the map shows an alert and no
        // markers.
        filtrar(mapa, 2, 7); // sem atividade suspeita nem trânsito: nenhuma
        assertEquals("Não há ocorrência do tipo ou período selecionados.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, titulos(mapa).size());
    }

    @Test
    public void linhaRecicladaDaGavetaMudaOProprioFiltro() throws Exception {
        MainActivity home = entrar().get();
        Activity mapa = abrir(home, R.id.main_mapa_button, MapActivity.class).get();
        localizar(CIDADE);
        // Ao rolar a gaveta, a lista reaproveita a linha de um tipo (ou período) para outro.
        ListView lista = mapa.findViewById(R.id.left_drawer);
        // A row built for position 1 is passed as convertView for position 3, as a scrolling list
        // would recycle it. The checkbox click must change position 3's filter, not the one the
        // row was first built for.
        View linha = lista.getAdapter().getView(3, lista.getAdapter().getView(1, null, lista), lista);
        ((ViewGroup) linha).getChildAt(1).performClick(); // Emergência médica, na linha que foi de Animais
        // The same recycling check for the period rows.
        linha = lista.getAdapter().getView(13, lista.getAdapter().getView(11, null, lista), lista);
        ((ViewGroup) linha).getChildAt(1).performClick(); // último trimestre, na linha da última semana
        // Closing the drawer with no new taps applies both changes and waits for the reload.
        filtrar(mapa);
        // The type toggled off is missing, and the quarter period brings in older occurrences.
        assertEquals(Arrays.asList("Furto", "Atividade suspeita", "Acidente de trânsito", "Animais no campus",
                "Vandalismo", "Violência contra mulheres"), titulos(mapa));
    }

    @Test
    public void coordenadaVaziaNaoDescartaAsOutrasOcorrenciasNemDesfibriladores() {
        // A blank latitude in the first item must still yield an occurrence, and the order of the
        // source is kept.
        List<Occurrence> ocorrencias = new OccurrencePostConverter().toPosts("{\"listarOcorrencias\": {\"numeroDeOcorrencias\": \"2\","
                + " \"ocorrencias\": [{\"latitude\": \"\", \"longitude\": \"-46.73\", \"naturezaId\": \"50\"},"
                + " {\"latitude\": \"-23.56\", \"longitude\": \"-46.73\", \"naturezaId\": \"17\"}]}}");
        assertEquals(Arrays.asList("50", "17"), ocorrencias.stream().map(Occurrence::getNaturezaId).collect(Collectors.toList()));
        // A blank longitude and a missing pair both still count, so both defibrillators are kept.
        List<Desfibrilador> desfibriladores = new DesfibriladorPostConverter().toPosts("{\"listarDesfibriladores\": ["
                + "{\"textoLocal\": \"A\", \"latitude\": \"-23.56\", \"longitude\": \"\"}, {\"textoLocal\": \"B\"}]}");
        assertEquals(2, desfibriladores.size());
    }

    @Test
    public void mapaDeDesfibriladoresMarcaOMaisProximo() throws Exception {
        MainActivity home = entrar().get();
        Activity mapa = abrir(home, R.id.main_desfibrilador_button, MapDesfibriladorActivity.class).get();
        localizar(CIDADE);
        // No markers are drawn until the camera animation and the marker drop have finished.
        assertEquals(0, titulos(mapa).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000)); // a animação da câmera
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100)); // o salto do marcador
        assertEquals(Arrays.asList("Reitoria - saguão de entrada", "Hospital Universitário - recepção",
                "Centro de Práticas Esportivas - portaria", "Biblioteca Brasiliana - térreo",
                "Escola Politécnica - prédio da administração", "Base da Guarda Universitária"), titulos(mapa));
        List<TextView> marcadores = marcadores(mapa);
        // Only the last marker, the nearest, gets the highlighted drawable.
        for (int i = 0; i < 6; i++) {
            assertEquals(i < 5 ? R.drawable.desfibrilador_inativo : R.drawable.desfibrilador_proximo, icone(marcadores.get(i)));
        }

        marcadores.get(5).performClick();
        // The nearest marker's window shows the distance as its title.
        String distancia = texto(mapa, R.id.title_info_window);
        assertEquals("Base da Guarda Universitária", texto(mapa, R.id.subtitle_info_window));

        // Sem app de mapas instalado, tocar a janela não abre nada; com ele, abre o geo:.
        View janela = (View) mapa.findViewById(R.id.title_info_window).getParent().getParent();
        janela.performClick();
        // No activity handles geo: yet, so the click starts nothing.
        assertNull(shadowOf(mapa).getNextStartedActivity());
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "Maps");
        // Registering a maps activity with a geo: VIEW filter lets the next click resolve.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter filtro = new IntentFilter(Intent.ACTION_VIEW);
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        filtro.addDataScheme("geo");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, filtro);
        janela.performClick();
        Intent geo = shadowOf(mapa).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", geo.getPackage());
        assertTrue(geo.getDataString().startsWith("geo:0,0?q=") && geo.getDataString().endsWith("(desfibrilador)"));
        // Strips the prefix and the label to leave the lat,lng pair.
        String[] q = geo.getDataString().replaceAll("geo:0,0\\?q=|\\(desfibrilador\\)", "").split(",");
        LatLng marcado = new LatLng(Double.parseDouble(q[0]), Double.parseDouble(q[1]));
        // O marcador assentou (depois do salto) no da Base da Guarda, a uns 390 m do usuário.
        assertTrue(SphericalUtil.computeDistanceBetween(marcado, new LatLng(-23.5647, -46.7318)) < 5);
        // The title uses the distance from the user's position, rounded to whole metres, computed
        // here the same way.
        assertEquals(String.format("O desfibrilador mais próximo está a %.0f metros",
                SphericalUtil.computeDistanceBetween(CIDADE, marcado)), distancia);

        // Os outros mostram só o local.
        marcadores.get(0).performClick();
        // Markers other than the nearest hide the distance title.
        assertEquals(View.GONE, mapa.findViewById(R.id.title_info_window).getVisibility());
        assertEquals("Reitoria - saguão de entrada", texto(mapa, R.id.subtitle_info_window));
    }

    @Test
    public void listaQueChegaDepoisDaAnimacaoDaCameraAindaSeDesenha() throws Exception {
        MainActivity home = entrar().get();
        // Uma visita anterior guardou a lista vazia que o servidor mandou.
        DataModel.getInstance(app).setListaDesfibriladores(new DesfibriladorPostConverter().toPosts("{\"listarDesfibriladores\": []}"));
        PausedExecutorService rede = new PausedExecutorService();
        // Network tasks wait in this paused executor until runAll, so the list arrives after the
        // camera animation ends.
        ShadowPausedAsyncTask.overrideExecutor(rede);
        Activity mapa = abrir(home, R.id.main_desfibrilador_button, MapDesfibriladorActivity.class).get();
        Hospedeiro.entregarLocalizacao(app, CIDADE.latitude, CIDADE.longitude);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000)); // a animação acaba antes da carga
        assertEquals(0, titulos(mapa).size());
        // Running the load now must still draw all six markers although the animation has already
        // finished.
        rede.runAll();
        esperarCarga();
        assertEquals(6, titulos(mapa).size());
    }

    @Test
    public void campusSemDesfibriladoresMostraOAvisoDoServidor() throws Exception {
        MainActivity home = entrar().get();
        abrir(home, R.id.main_desfibrilador_button, MapDesfibriladorActivity.class);
        // A point in the Piracicaba campus; the server has no defibrillators there and its message
        // appears in an alert.
        localizar(new LatLng(-22.7085, -47.6326));
        assertEquals("Não há desfibriladores cadastrados no campus Piracicaba.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** O GPS entrega a posição que o mapa pediu; espera a carga que ela inicia. */
    private void localizar(LatLng posicao) throws Exception {
        Hospedeiro.entregarLocalizacao(app, posicao.latitude, posicao.longitude);
        esperarCarga();
    }

    private static void esperarCarga() throws Exception {
        // Done once the latest dialog is not a progress dialog or is hidden; any other kind of
        // dialog also counts as done.
        Hospedeiro.esperar(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Abre a gaveta, toca as caixas das linhas dadas e fecha a gaveta (sem animação). */
    private static void filtrar(Activity mapa, int... linhas) throws Exception {
        DrawerLayout gaveta = mapa.findViewById(R.id.drawer_layout);
        ListView lista = mapa.findViewById(R.id.left_drawer);
        // Passing false skips the animation, so the rows are laid out at once.
        gaveta.openDrawer(GravityCompat.END, false);
        for (int linha : linhas) {
            // setSelection scrolls the row into view; idling lays it out so getChildAt finds it by
            // its offset from the first visible position.
            lista.setSelection(linha);
            shadowOf(Looper.getMainLooper()).idle();
            ((ViewGroup) lista.getChildAt(linha - lista.getFirstVisiblePosition())).getChildAt(1).performClick();
        }
        // Closing the drawer starts a new load with the chosen filters, which esperarCarga then
        // waits for.
        gaveta.closeDrawer(GravityCompat.END, false);
        esperarCarga();
    }

    /** As linhas de marcador que a vista do mapa mostra. */
    private static List<TextView> marcadores(Activity mapa) {
        // The marker list sits two levels inside the map fragment's view; this walk depends on
        // that layout.
        ViewGroup vista = (ViewGroup) mapa.getFragmentManager().findFragmentById(R.id.map).getView();
        ViewGroup lista = (ViewGroup) ((ViewGroup) vista.getChildAt(0)).getChildAt(0);
        List<TextView> linhas = new ArrayList<>();
        for (int i = 0; i < lista.getChildCount(); i++) {
            linhas.add((TextView) lista.getChildAt(i));
        }
        return linhas;
    }

    private static List<String> titulos(Activity mapa) {
        return marcadores(mapa).stream().map(linha -> linha.getText().toString()).collect(Collectors.toList());
    }

    private static int icone(TextView linha) {
        // Resource id of the drawable on the row's left side.
        return shadowOf(linha.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    private static String texto(Activity tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }
}
