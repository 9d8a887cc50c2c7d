/*
 * Each test signs in with entrar(), opens a monitoring screen from the home activity, and taps its
 * start button. Before every tap that enters alert, the alert service is hosted again. It then
 * feeds GPS fixes through Hospedeiro.entregarLocalizacao and accelerometer readings through
 * sacudir. It checks the button and countdown texts, the vibrator's time, toasts, and what
 * servidor recorded. Server replies arrive off the main thread, so the checks on them go through
 * Hospedeiro.esperar, which idles the main looper until the condition holds or 20 seconds pass.
 */
package br.usp.campus_usp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import campushost.Hospedeiro;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import static android.os.Looper.getMainLooper;
import static br.usp.campus_usp.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J7 alert mode (MonitorActivity2 with SensorServiceImp) and J8 shake monitor (MonitorActivity). */
public class SacudidaTest extends CampusTestBase {

    /**
     * Key under which the server's alert state is read back; the alertState asserts only pass if
     * it is the signed-in user's number.
     */
    private static final String MARIA = "1234567";
    /**
     * Latitude and longitude of a fix inside the campus with id 1, as the campusId check on the
     * alert state shows.
     */
    private static final double[] CAMPUS_1 = {-23.5613, -46.7308};

    private MainActivity home;
    /**
     * The service now hosted; hospedarServico replaces it, and the tests reach the instance
     * through servico.get() to feed it fixes and read its remaining time.
     */
    private ServiceController<SensorServiceImp> servico;

    /** The phone has an accelerometer. */
    @Before
    public void acelerometro() {
        // Without this sensor, getDefaultSensor(TYPE_ACCELEROMETER) gives no sensor, and sacudir
        // would have nothing to address its events to.
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /** Android's part in startService + bindService; the one before, stopped and unbound, ends. */
    private void hospedarServico() {
        // Destroying the previous instance first keeps servico.get() and the binder handed to the
        // screen pointing at the same, newest service.
        if (servico != null) servico.destroy();
        // create() runs only onCreate; starting and binding happen when the screen's tap asks
        // Android for them.
        servico = Robolectric.buildService(SensorServiceImp.class).create();
        Intent intent = new Intent(app, SensorServiceImp.class);
        // The shadow application answers the screen's bindService with this binder, obtained by
        // calling onBind on the hosted instance with the same component.
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), servico.get().onBind(intent));
    }

    /** Three accelerometer readings of g times gravity, intervaloMs apart. */
    private void sacudir(float g, long intervaloMs) {
        SensorManager sensores = app.getSystemService(SensorManager.class);
        // Three readings per call. For example, sacudir(3f, 100) sends y = 3 × 9.80665 ≈ 29.4 m/s²
        // three times, 100 ms apart, while sacudir(1.3f, 100) sends about 12.7 m/s².
        for (int i = 0; i < 3; i++) {
            // Advancing the main looper's clock before each event is what spaces the readings in
            // time for the listener.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(intervaloMs));
            shadowOf(sensores).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensores.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[]{0, g * SensorManager.GRAVITY_EARTH, 0})
                    .build());
        }
    }

    private static String texto(Activity tela, int id) {
        // Buttons are TextViews too, so this reads the start button's label as well as plain
        // texts.
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    private static void clicar(Activity tela) {
        // Both monitoring screens use the same id for their start button, so one helper serves
        // them both.
        tela.findViewById(start_monitor).performClick();
    }

    private void localizacao(boolean ligada) {
        // Turning location off on the shadow LocationManager makes the screens report that they
        // cannot get a location, as the toasts checked below show.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(ligada);
    }

    /** The user taps "Entrar em alerta" and the GPS gives that place. */
    private void entrarEmAlerta(MonitorActivity2 tela, double[] lugar) {
        // The service must be hosted before the tap, because the tap binds to it.
        hospedarServico();
        clicar(tela);
        // The fix goes to the screen's context after the tap, once the tap has asked for a
        // location; the helper also idles the looper so the fix is handled.
        Hospedeiro.entregarLocalizacao(tela, lugar[0], lugar[1]);
    }

    @Test
    public void sacudirEmAlertaRegistraOcorrenciaESairCancelaOAlerta() throws Exception {
        home = entrar().get();
        MonitorActivity2 tela = abrir(home, R.id.main_alerta_button, MonitorActivity2.class).get();

        entrarEmAlerta(tela, CAMPUS_1);
        // getNextStartedService takes the entry off Robolectric's list, so later checks only see
        // newer starts.
        assertEquals(SensorServiceImp.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Hospedeiro.esperar(() -> servidor.alertState(MARIA) != null);
        // "1" matches the 00:01:00 countdown below, so the alert time is sent in minutes.
        assertEquals("1", servidor.alertState(MARIA).get("tempoAlerta").getAsString());
        assertEquals(1, servidor.alertState(MARIA).get("campusId").getAsInt());
        assertEquals("Sair de alerta", texto(tela, start_monitor));
        assertEquals("00:01:00", texto(tela, countdown_monitoring_id));
        // One second of looper time ticks the countdown from 00:01:00 to 00:00:59.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:00:59", texto(tela, countdown_monitoring_id));

        clicar(tela);
        Hospedeiro.esperar(() -> servidor.alertState(MARIA) == null);
        assertEquals("Entrar em alerta", texto(tela, start_monitor));
        assertEquals("--:--:--", texto(tela, countdown_monitoring_id));
        // The second tap both cleared the server's alert state and stopped the service.
        assertEquals(SensorServiceImp.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        entrarEmAlerta(tela, CAMPUS_1);
        Hospedeiro.esperar(() -> servidor.alertState(MARIA) != null);
        sacudir(3f, 100);
        // A 400 ms vibration is the sign that the three 3 g readings counted as a shake.
        assertEquals(400, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        // After a shake it is the service, not the screen, that waits for a fix, so the fix is
        // delivered to the service's context; the coordinates are those of CAMPUS_1.
        Hospedeiro.entregarLocalizacao(servico.get(), -23.5613, -46.7308);
        Hospedeiro.esperar(() -> shadowOf(servico.get()).isStoppedBySelf());
        JsonObject ocorrencia = servidor.occurrences().get(0);
        // Alert mode files nature 11; the shake monitor further down files 10.
        assertEquals(11, ocorrencia.get("naturezaId").getAsInt());
        assertEquals("-23.5613", ocorrencia.get("latitude").getAsString());

        // Only a binding without BIND_AUTO_CREATE holds it, so Android ends it; the screen follows.
        servico.destroy();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Entrar em alerta", texto(tela, start_monitor));
    }

    @Test
    public void foraDoCampusRecusaEToqueNaBarraNaoDeixamAlerta() throws Exception {
        home = entrar().get();
        MonitorActivity2 tela = abrir(home, R.id.main_alerta_button, MonitorActivity2.class).get();

        // Location not allowed yet: the screen asks for it and goes on once the user allows it.
        // Then, outside every campus: the code's alert, nothing registered, and no alert shown.
        String fina = Manifest.permission.ACCESS_FINE_LOCATION;
        // Denying fine location first makes the tap ask for it instead of going straight to the
        // GPS.
        shadowOf(app).denyPermissions(fina);
        hospedarServico();
        clicar(tela);
        assertEquals(fina, shadowOf(tela).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(fina);
        // Robolectric records the permission request but does not answer it, so the test grants
        // the permission and then calls the result callback itself.
        tela.onRequestPermissionsResult(1, new String[]{fina}, new int[]{PackageManager.PERMISSION_GRANTED});
        // This fix lies outside every campus, as the out-of-area dialog confirms.
        Hospedeiro.entregarLocalizacao(tela, -23.6000, -46.6000);
        assertEquals("Você está fora da área de atendimento", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("Entrar em alerta", texto(tela, start_monitor));
        // A remaining time of 0 shows that the service never began counting down an alert.
        assertEquals(0, servico.get().getRemainingTime());
        assertTrue(servidor.alertStates().isEmpty());

        // Without location: the code's message, nothing registered, no alert shown.
        localizacao(false);
        hospedarServico();
        clicar(tela);
        // Idling lets the posted toast appear before it is read.
        shadowOf(getMainLooper()).idle();
        assertEquals("Não foi possível obter a sua localização.", ShadowToast.getTextOfLatestToast());
        assertEquals("Entrar em alerta", texto(tela, start_monitor));
        // Location is turned back on so the later steps can get fixes again.
        localizacao(true);

        // In alert, a shake outside every campus: the service's message, nothing filed.
        entrarEmAlerta(tela, CAMPUS_1);
        Hospedeiro.esperar(() -> servidor.alertState(MARIA) != null);
        sacudir(3f, 100);
        // The out-of-campus fix goes to the service, which answers with a toast and no occurrence.
        Hospedeiro.entregarLocalizacao(servico.get(), -23.6000, -46.6000);
        assertEquals("Está fora da área do serviço de segurança...", ShadowToast.getTextOfLatestToast());
        assertTrue(servidor.occurrences().isEmpty());

        // Touching the bar while in alert cancels it on the stand-in and stops the service.
        SeekBar barra = tela.findViewById(seek_bar_id);
        long t = SystemClock.uptimeMillis();
        // Pressing at x 10 and dragging to x 100 moves the bar. While the finger is down, the
        // start button is disabled; lifting the finger ends the touch.
        barra.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5, 0));
        barra.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 5, 0));
        assertFalse(tela.findViewById(start_monitor).isEnabled());
        barra.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 5, 0));
        Hospedeiro.esperar(() -> servidor.alertState(MARIA) == null);
        assertTrue(tela.findViewById(start_monitor).isEnabled());
        assertEquals("Entrar em alerta", texto(tela, start_monitor));
        assertEquals(0, servico.get().getRemainingTime());

        // A refused alert state (the session expired) stops the service again.
        DataModel dados = DataModel.getInstance(app);
        // Only the first value given to setUsuario changes; the number, name and email are read
        // back from the model and kept.
        dados.setUsuario(app, "vencido", dados.getMyUSPNumber(), dados.getMyName(), dados.getMyUSPEmail());
        entrarEmAlerta(tela, CAMPUS_1);
        Hospedeiro.esperar(() -> "Entrar em alerta".equals(texto(tela, start_monitor)));
        assertEquals(0, servico.get().getRemainingTime());
        assertNull(servidor.alertState(MARIA));

        // No reply (the server cannot be reached): no alert shows and the service stops.
        SSLSocketFactory rede = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Initialised with an empty trust-manager array, this context accepts no server
        // certificate, so every HTTPS handshake made through the default factory fails.
        SSLContext semRede = SSLContext.getInstance("TLS");
        semRede.init(null, new TrustManager[0], null);
        HttpsURLConnection.setDefaultSSLSocketFactory(semRede.getSocketFactory());
        try {
            entrarEmAlerta(tela, CAMPUS_1);
            Hospedeiro.esperar(() -> "Entrar em alerta".equals(texto(tela, start_monitor)));
        } finally {
            // Restored in finally, so later HTTPS calls in the same JVM work even if the wait
            // times out.
            HttpsURLConnection.setDefaultSSLSocketFactory(rede);
        }
        assertEquals(0, servico.get().getRemainingTime());
    }

    @Test
    public void monitorRegistraOcorrenciaAoSacudirENaoComMovimentoComum() throws Exception {
        home = entrar().get();
        ActivityController<MonitorActivity> monitor = abrir(home, R.id.main_monitor_button, MonitorActivity.class);
        MonitorActivity tela = monitor.get();
        Vibrator vibrador = app.getSystemService(Vibrator.class);
        ((SeekBar) tela.findViewById(seek_bar_id)).setProgress(2);
        assertEquals("3 minutos", texto(tela, show_time_to_monitor_text_id));

        clicar(tela);
        shadowOf(getMainLooper()).idle();
        // The countdown starts at 00:03:00; only the prefix is checked, because the exact second
        // depends on how long the idle took.
        assertTrue(texto(tela, countdown_monitoring_id).startsWith("00:02:5"));

        // Walking, and hard jolts more than a second apart, are no shake.
        sacudir(1.3f, 100);
        // The same 3 g readings as a real shake, but 600 ms apart, still give no vibration, as the
        // next check shows.
        sacudir(3f, 600);
        assertEquals(0, shadowOf(vibrador).getMilliseconds());

        // A shake without location: the code's message.
        localizacao(false);
        sacudir(3f, 100);
        // The vibration comes before the location lookup, so it happens even when the lookup
        // fails.
        assertEquals(400, shadowOf(vibrador).getMilliseconds());
        shadowOf(getMainLooper()).idle();
        assertEquals("Não foi possivel obter localização do usuário...", ShadowToast.getTextOfLatestToast());
        localizacao(true);

        sacudir(3f, 100);
        // This fix falls in the campus with id 2, which the filed occurrence then carries.
        Hospedeiro.entregarLocalizacao(tela, -22.0074, -47.8940);
        // Filing is asynchronous, so the test waits for the confirming toast before reading the
        // server's list.
        Hospedeiro.esperar(() -> "Uma nova ocorrência foi registrada para a Guarda Universitaria.".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject ocorrencia = servidor.occurrences().get(0);
        assertEquals(10, ocorrencia.get("naturezaId").getAsInt());
        assertEquals(2, ocorrencia.get("campusId").getAsInt());

        clicar(tela);
        assertEquals("Começar Monitoramento", texto(tela, start_monitor));
        assertEquals("--:--:--", texto(tela, countdown_monitoring_id));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One idle second after stopping, the vibrator is quiet, and a later shake does not start
        // it again.
        assertFalse(shadowOf(vibrador).isVibrating());
        sacudir(3f, 100);
        assertFalse(shadowOf(vibrador).isVibrating());

        // The chosen time runs out: shakes no longer count and the button starts again.
        clicar(tela);
        // Three minutes of looper time use up the chosen monitoring period, so the screen resets
        // by itself.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals("Começar Monitoramento", texto(tela, start_monitor));
        sacudir(3f, 100);
        assertFalse(shadowOf(vibrador).isVibrating());

        // Leaving while monitoring ends it; the alert screen shows no alert and the bar's minutes.
        clicar(tela);
        // The screen is torn down while monitoring; the alert screen opened next shows no alert
        // and keeps the minutes chosen on the bar here.
        monitor.pause().stop().destroy();
        MonitorActivity2 alerta = abrir(home, R.id.main_alerta_button, MonitorActivity2.class).get();
        assertEquals("Entrar em alerta", texto(alerta, start_monitor));
        assertEquals("3 minutos", texto(alerta, show_time_to_monitor_text_id));
    }
}
