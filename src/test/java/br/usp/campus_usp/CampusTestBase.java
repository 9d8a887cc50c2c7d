package br.usp.campus_usp;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import campushost.Hospedeiro;
import campusstub.CampusServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Each test is a fresh install: new preferences, no DataModel kept in memory, the stand-in server's
 * data back to its files. Conscrypt stays out: the JDK's TLS serves the stand-in and trusts its
 * certificate.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class CampusTestBase {

    protected static CampusServer servidor;
    protected Application app;

    @BeforeClass
    public static void iniciarServidor() {
        servidor = CampusServer.start();
    }

    @Before
    public void instalar() throws Exception {
        for (Class<?> singleton : new Class<?>[]{DataModel.class, DataAccess.class}) {
            Field instancia = singleton.getDeclaredField("mInstance");
            instancia.setAccessible(true);
            instancia.set(null, null);
        }
        servidor.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
    }

    protected ActivityController<MainActivity> abrirApp() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** Taps a control of the home and opens the screen it starts, as Android would. */
    protected static <T extends Activity> ActivityController<T> abrir(MainActivity home, int controle, Class<T> tela) {
        home.findViewById(controle).performClick();
        return Robolectric.buildActivity(tela, shadowOf(home).getNextStartedActivity()).setup();
    }

    /** Past the first run, signs in through MainActivity as Maria, a user of the stand-in's data. */
    protected ActivityController<MainActivity> entrar() throws Exception {
        Util.saveKeyPreferences(app, 4, "false");
        ActivityController<MainActivity> home = abrirApp();
        Hospedeiro.entrarPeloNavegador(home, "1234567", "senha123");
        return home;
    }
}
