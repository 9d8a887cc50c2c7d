/*
 * Checks that each home control starts its own screen. The control and screen arrays pair up by
 * index. Each started intent is also built and set up, so a screen that fails on creation fails
 * the test.
 */
package br.usp.campus_usp;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends CampusTestBase {

    @Test
    @SuppressWarnings("unchecked")
    public void cadaControleDaTelaInicialAbreSuaTela() throws Exception {
        MainActivity home = entrar().get();
        int[] controles = {R.id.main_ocorrencia_button, R.id.main_alerta_button, R.id.main_monitor_button,
                R.id.main_mapa_button, R.id.main_desfibrilador_button, R.id.main_notificacoes_button,
                R.id.main_guarda_button, R.id.main_configuracoes_button, R.id.main_termos_button,
                R.id.main_privacidade_button};
        Class<?>[] telas = {OptionsActivity.class, MonitorActivity2.class, MonitorActivity.class, MapActivity.class,
                MapDesfibriladorActivity.class, NotificacaoActivity.class, InformationActivity.class,
                SettingsActivity.class, AgreementActivity.class, PrivacyPolicyActivity.class};
        // All taps go to the same home; each getNextStartedActivity takes one started intent off
        // the queue.
        for (int i = 0; i < controles.length; i++) {
            home.findViewById(controles[i]).performClick();
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(telas[i].getName(), intent.getComponent().getClassName());
            // Unchecked cast because telas holds wildcard classes.
            Robolectric.buildActivity((Class<Activity>) telas[i], intent).setup();
        }
    }
}
