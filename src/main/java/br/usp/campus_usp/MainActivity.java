/*
 * Home screen that gates everything behind the terms and a portal login, then routes button taps
 * to the other screens. On each resume it first checks the stored terms flag. Then, if DataModel
 * has no token and no login is in progress, it starts EntrarTask, which gets an OAuth request
 * token and opens the authorization page in the browser. The redirect comes back through
 * onNewIntent, which hands the verifier to AcessoTask to fetch the access token, user data and
 * campus list. The mEntrando flag spans this whole sequence so that repeated resumes do not start
 * a second login.
 */
package br.usp.campus_usp;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.usp.campus_usp.repositorio.http.UsuarioHttp;

import org.json.JSONObject;
import org.scribe.builder.ServiceBuilder;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Request;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

/**
 * Tela inicial. Na primeira execução abre os termos; depois, sem usuário guardado, faz a entrada
 * no portal (OAuth 1.0a): o navegador volta para campususp://oauth/callback com o verificador.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    /**
     * One OAuth service is shared by both tasks, because the request token issued in EntrarTask
     * must be the one exchanged in AcessoTask.
     */
    private final OAuthService mService = new ServiceBuilder().provider(STIOauth.class)
            .apiKey(DataAccess.CONSUMER_KEY).apiSecret(DataAccess.CONSUMER_SECRET)
            .callback(DataAccess.CALLBACK).build();
    /**
     * Written on the EntrarTask background thread and read in onNewIntent. Null means no
     * authorization is pending, so stray redirects are ignored.
     */
    private Token mRequestToken;
    /**
     * True from the start of EntrarTask until AcessoTask finishes or a step fails; while it is
     * set, onResume does not start another login.
     */
    private boolean mEntrando;
    private DataModel mDataModel;
    private TextView mNovaMensagem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mDataModel = DataModel.getInstance(this);
        mNovaMensagem = findViewById(R.id.main_nova_mensagem_id);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Slot 4 recebe "false" quando os termos são aceitos.
        if (!"false".equals(Util.loadKeyPreferences(this, 4))) {
            Intent intent = new Intent(this, AgreementActivity.class);
            intent.putExtra(AgreementActivity.BUTTON_TO_SHOW, true);
            startActivity(intent);
            return;
        }
        // Each failure path clears mEntrando, so if a login attempt leaves no token, the next
        // resume tries again.
        if (mDataModel.getTokenUSP() == null && !mEntrando) {
            mEntrando = true;
            new EntrarTask().execute();
        }
        mNovaMensagem.setVisibility(mDataModel.isNovaMensagem() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri retorno = intent.getData();
        if (retorno == null || mRequestToken == null) {
            return;
        }
        String verificador = retorno.getQueryParameter("oauth_verifier");
        if (verificador == null) {
            // onNewIntent runs before onResume when the activity returns to the front, so after a
            // refused authorization, clearing the flag lets that same resume start a new login.
            mEntrando = false;
            Toast.makeText(this, "Acesso não autorizado pelo portal.", Toast.LENGTH_LONG).show();
        } else {
            new AcessoTask(mRequestToken, verificador).execute();
        }
        // Cleared in both branches so the same request token is never exchanged twice.
        mRequestToken = null;
    }

    public void abrirTela(View view) {
        Intent intent;
        // Any id not matched below opens the privacy policy.
        switch (view.getId()) {
            case R.id.main_ocorrencia_button:
                intent = new Intent(this, OptionsActivity.class);
                break;
            case R.id.main_alerta_button:
                intent = new Intent(this, MonitorActivity2.class);
                break;
            case R.id.main_monitor_button:
                intent = new Intent(this, MonitorActivity.class);
                break;
            case R.id.main_mapa_button:
                intent = new Intent(this, MapActivity.class);
                break;
            case R.id.main_desfibrilador_button:
                intent = new Intent(this, MapDesfibriladorActivity.class);
                break;
            case R.id.main_notificacoes_button:
                // Opening notifications clears the new-message badge both in memory and in its
                // preference slot.
                mDataModel.setNovaMensagem(false);
                Util.saveKeyPreferences(this, Util.SLOT_NOVA_MENSAGEM, "N");
                intent = new Intent(this, NotificacaoActivity.class);
                break;
            case R.id.main_guarda_button:
                intent = new Intent(this, InformationActivity.class);
                break;
            case R.id.main_configuracoes_button:
                intent = new Intent(this, SettingsActivity.class);
                intent.putExtra(SettingsActivity.DISPLAY_HOME_AS_UP, true);
                break;
            case R.id.main_termos_button:
                intent = new Intent(this, AgreementActivity.class);
                intent.putExtra(AgreementActivity.BUTTON_TO_SHOW, false);
                break;
            default:
                intent = new Intent(this, PrivacyPolicyActivity.class);
                break;
        }
        startActivity(intent);
    }

    /**
     * Pede o token de requisição e abre a página de autorização do portal no navegador.
     */
    private class EntrarTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            try {
                // Both calls do network work, so they run off the main thread; any failure returns
                // null, and onPostExecute reports it.
                mRequestToken = mService.getRequestToken();
                return mService.getAuthorizationUrl(mRequestToken);
            } catch (Exception e) {
                MyLog.e(TAG, e.toString());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String url) {
            if (url == null) {
                mEntrando = false;
                Toast.makeText(MainActivity.this, "Não foi possível conectar ao portal.", Toast.LENGTH_LONG).show();
            } else {
                // Only the browser is opened here; mEntrando stays true until the redirect is
                // handled.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        }
    }

    /**
     * Troca o verificador pelo token de acesso, lê os dados do usuário, inscreve o token de
     * notificação e carrega a lista de campus.
     */
    private class AcessoTask extends AsyncTask<Void, Void, String> {
        private final Token requestToken;
        private final String verificador;

        AcessoTask(Token requestToken, String verificador) {
            this.requestToken = requestToken;
            this.verificador = verificador;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Order matters: the access token signs the user request, and its token string is
                // then sent in the campus request body and stored as the session token.
                Token accessToken = mService.getAccessToken(requestToken, new Verifier(verificador));
                OAuthRequest dados = new OAuthRequest(Verb.POST, DataAccess.USUARIO_URL);
                mService.signRequest(accessToken, dados);
                JSONObject usuario = new JSONObject(dados.send().getBody());
                String token = accessToken.getToken();

                Request lista = new Request(Verb.POST, DataAccess.LISTAR_CAMPUS_URL);
                lista.addHeader("Content-Type", "application/json");
                lista.addHeader("DEV-USP-MOBILE", "YOUR_DEV_USP_MOBILE_KEY");
                // The body is {"listarCampus": {"token": ...}}, and the reply is read with the
                // campus array under that same key.
                lista.addPayload(new JSONObject().put("listarCampus", new JSONObject().put("token", token)).toString());
                Response resposta = lista.send();
                String campus = new JSONObject(resposta.getBody()).getJSONArray("listarCampus").toString();
                // The campus list is stored before the user, so an exception while fetching or
                // parsing it leaves no token saved, and the next resume retries the login.
                mDataModel.setListCampus(campus);
                Util.saveKeyPreferences(MainActivity.this, Util.SLOT_LISTA_CAMPUS, campus);

                mDataModel.setUsuario(MainActivity.this, token, usuario.getString("loginUsuario"),
                        usuario.getString("nomeUsuario"), usuario.getString("emailPrincipalUsuario"));
                // Subscribes the login token together with the notification token read from its
                // preference slot.
                UsuarioHttp.subScribeUsuario(token, Util.loadKeyPreferences(MainActivity.this, Util.SLOT_TOKEN_NOTIFICACAO));
                return mDataModel.getMyName();
            } catch (Exception e) {
                MyLog.e(TAG, e.toString());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String nome) {
            // Cleared on both outcomes. If the failure came before the user was saved, the token
            // is still null and the next onResume starts a fresh login.
            mEntrando = false;
            if (nome == null) {
                Toast.makeText(MainActivity.this, "Não foi possível entrar. Tente novamente.", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(MainActivity.this, "Bem-vindo, " + nome, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
