package br.usp.campus_usp.fcm;

import br.usp.campus_usp.DataModel;
import br.usp.campus_usp.Util;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class CampusFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = CampusFirebaseMessagingService.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Any incoming message, whatever its payload, only raises the in-memory new-message flag and
     * stores "S" under preference key SLOT_NOVA_MENSAGEM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Sinaliza que chegou mensagem nova
        DataModel.getInstance(getApplication()).setNovaMensagem(true);
        Util.saveKeyPreferences(getApplication(), Util.SLOT_NOVA_MENSAGEM, "S");
    }

    @Override
    public void onNewToken(String token) {
        // Guardado para a inscrição que a entrada no portal faz (UsuarioHttp.subScribeUsuario).
        Util.saveKeyPreferences(getApplication(), Util.SLOT_TOKEN_NOTIFICACAO, token);
    }

}
