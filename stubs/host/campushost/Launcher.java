/*
 * Stand-in for Android starting the app from its launcher icon (run by the README's start command,
 * under Robolectric): starts the backend stand-in, lets Firebase hand the app its token, launches
 * MainActivity, goes through the first run and the sign-in as a user would, and prints the texts of
 * each screen, with a picture of it in target/screens/.
 */
package campushost;

import android.content.Intent;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import br.usp.campus_usp.AgreementActivity;
import br.usp.campus_usp.MainActivity;
import br.usp.campus_usp.R;
import br.usp.campus_usp.SettingsActivity;
import br.usp.campus_usp.fcm.CampusFirebaseMessagingService;

import android.app.Activity;
import android.os.Looper;

import campusstub.CampusServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class Launcher {

    @Test
    public void iniciar() throws Exception {
        System.out.println("Servidor stand-in em " + CampusServer.start().url());
        Robolectric.buildService(CampusFirebaseMessagingService.class).create().get().onNewToken("token-do-aparelho");

        Intent icone = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, icone).setup();

        // Robolectric only records the intent a screen starts and opens nothing, so each following
        // screen is built here from that recorded intent rather than appearing by itself as on a
        // device.
        Intent termos = shadowOf(home.get()).getNextStartedActivity();
        if (termos != null && termos.getComponent().getClassName().equals(AgreementActivity.class.getName())) {
            AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class, termos).setup().get();
            mostrar(agreement, "1-uso-do-aplicativo");
            ((ViewPager) agreement.findViewById(R.id.pager)).setCurrentItem(1, false);
            shadowOf(Looper.getMainLooper()).idle();
            mostrar(agreement, "2-termos-de-uso");
            agreement.findViewById(R.id.accept_id).performClick();

            SettingsActivity telefone = Robolectric.buildActivity(SettingsActivity.class,
                    shadowOf(agreement).getNextStartedActivity()).setup().get();
            ((EditText) telefone.findViewById(R.id.my_phone_number)).setText("11987654321");
            mostrar(telefone, "3-telefone");
            telefone.findViewById(R.id.ok_pone_button).performClick();
            // On a device, coming back to MainActivity resumes it by itself; here the pause and
            // resume are driven by hand.
            home.pause().resume();
        }

        Hospedeiro.entrarPeloNavegador(home, "1234567", "senha123");
        System.out.println("Aviso: " + ShadowToast.getTextOfLatestToast());
        mostrar(home.get(), "4-inicio");
    }

    private static void mostrar(Activity activity, String nome) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getClass().getSimpleName());
        for (String texto : Hospedeiro.textos(activity)) {
            System.out.println("   " + texto);
        }
        File foto = new File("target/screens/" + nome + ".png");
        Hospedeiro.fotografar(activity, foto);
        System.out.println("   (imagem: " + foto + ")");
    }
}
