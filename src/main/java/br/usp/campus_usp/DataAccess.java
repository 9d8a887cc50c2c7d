/*
 * Holds the server endpoints, the OAuth client settings and a few helpers; every URL is built by
 * appending a service path to BASE. The singleton keeps only a context, so it can read the current
 * login token from DataModel on demand. Request code such as SegurancaActivity.RegistroTask takes
 * its URL and token from here before moving to a background thread.
 */
package br.usp.campus_usp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Endereços dos serviços e o token do usuário. Todo endereço parte de BASE, lido da propriedade
 * "campus.server"; sem ela vale o portal.
 */
public class DataAccess {

    /**
     * Read once when the class loads, so every constant below and every getter use the same host;
     * setting the property later changes none of them.
     */
    public static final String BASE = System.getProperty("campus.server", "https://portal.example");

    public static final String SUBSCRIBE_LOGIN = BASE + "/wsnotificacao/subscribe";
    public static final String NOTIFICACOES_URL = BASE + "/wsnotificacao/obterNotificacoes";
    public static final String REGISTRAR_CAPITAL_URL = BASE + "/wsnotificacao/registrarCapital";
    public static final String NOTIFICACAO_IMAGEM_URL = BASE + "/wsnotificacao/imagem/";
    public static final String LISTAR_CAMPUS_URL = BASE + "/wsseguranca/listarCampus";
    public static final String USUARIO_URL = BASE + "/wsusuario/oauth/usuariousp";

    public static final String CONSUMER_KEY = "YOUR_OAUTH_CONSUMER_KEY";
    public static final String CONSUMER_SECRET = "YOUR_OAUTH_CONSUMER_SECRET";
    /**
     * The portal redirects the browser to this URI after authorization, and
     * MainActivity.onNewIntent reads oauth_verifier from it.
     */
    public static final String CALLBACK = "campususp://oauth/callback";

    private static DataAccess mInstance;
    private final Context mContext;

    private DataAccess(Context context) {
        // Keeps the application context, so the singleton never holds on to the activity that
        // first asked for it.
        mContext = context.getApplicationContext();
    }

    public static synchronized DataAccess getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DataAccess(context);
        }
        return mInstance;
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network the info is null, which counts as disconnected.
        return info != null && info.isConnected();
    }

    public String getToken() {
        // Read on each call, so it reflects a login made after this instance was created.
        return DataModel.getInstance(mContext).getTokenUSP();
    }

    public String getBaseSecurityURLString() {
        return BASE + "/wsseguranca/registrarOcorrencia";
    }

    public String getBaseSecurityURLRegisterOccor() {
        return BASE + "/wsseguranca/registrarEstadoAlerta";
    }

    public String getBaseSecurityURLCancelRegisterOccor() {
        return BASE + "/wsseguranca/cancelarEstadoAlerta";
    }

    public String getBaseSecurityMapOccorURLString() {
        return BASE + "/wsseguranca/listarOcorrencias";
    }

    public String getBaseSecurityURLListaDesfibriladores() {
        return BASE + "/wsseguranca/listarDesfibriladores";
    }
}
