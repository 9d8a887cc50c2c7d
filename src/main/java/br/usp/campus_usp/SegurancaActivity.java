/*
 * Screen that files one occurrence of a given type, with a description and optional audio.
 * enviarOcorrencia gets one location fix and goes on only if it falls inside some campus polygon
 * and the device is online; then it starts RegistroTask. The task reads the URL, token and audio
 * path on the main thread, then builds and POSTs the JSON body on a background thread. Back on the
 * main thread, it reads the reply: success clears the attached audio and closes the screen, while
 * any failure shows a dialog and keeps the input for a retry.
 */
package br.usp.campus_usp;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registro de uma ocorrência do tipo escolhido em OptionsActivity, com descrição e áudio, para o
 * campus em cuja área o usuário está. PrefeituraActivity usa a mesma tela.
 */
public class SegurancaActivity extends AppCompatActivity {

    private static final String TAG = "SegurancaActivity";

    private int mTipo;
    private EditText mDescricao;
    private TextView mAudioStatus;
    private DataModel mDataModel;
    /**
     * Holds the last started task. A new one starts only when this is null or not running, so taps
     * during a send are ignored.
     */
    private RegistroTask mTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registro);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mDataModel = DataModel.getInstance(this);
        // Without the extra, the type defaults to 2, which nomeDoTipo labels through its default
        // branch.
        mTipo = getIntent().getIntExtra(OptionsActivity.TYPE_OCCOR, 2);
        ((TextView) findViewById(R.id.registro_tipo_id)).setText(nomeDoTipo(mTipo));
        mDescricao = findViewById(R.id.registro_descricao_id);
        mAudioStatus = findViewById(R.id.registro_audio_status_id);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on each resume, so a path stored in DataModel while another screen was in
        // front shows up on return.
        mAudioStatus.setText(mDataModel.getPathFileAudio() == null ? "Nenhum áudio anexado." : "Áudio anexado.");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    static String nomeDoTipo(int tipo) {
        // Codes not listed, such as 2, map to the default label.
        switch (tipo) {
            case 1: return "Animais no campus";
            case 3: return "Iluminação";
            case 4: return "Furto/Roubo";
            case 5: return "Sequestro";
            case 6: return "Acidente";
            case 7: return "Buracos";
            case 8: return "Vandalismo";
            case 9: return "Vazamento de água";
            case 13: return "Violência contra mulheres";
            case 14: return "Emergência";
            case 15: return "Incêndio";
            case 1001: return "Árvores";
            case 1002: return "Ônibus";
            case 1003: return "Ciclovia";
            case 1004: return "Descarte de lixo";
            default: return "Atividade suspeita";
        }
    }

    public void anexarAudio(View view) {
        startActivity(new Intent(this, AudioActivity.class));
    }

    public void enviarOcorrencia(View view) {
        // Each tap asks for a single fix, and the callback is handled for a null location when no
        // position could be obtained.
        SingleLocationProvider.requestSingleUpdate(this, new SingleLocationProvider.LocationCallback() {
            @Override
            public void onNewLocationAvailable(SingleLocationProvider.GPSCoordinates location) {
                if (location == null) {
                    Toast.makeText(getApplicationContext(), "Não foi possível obter localização do usuário...", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Checks run in order: no fix, outside every campus area, offline, then task
                // already running; only the last one gives no message.
                Campus campus = mDataModel.getCampusToRegistration(location);
                if (campus == null) {
                    Toast.makeText(getApplicationContext(), "Esta fora da área do serviço de segurança..", Toast.LENGTH_SHORT).show();
                } else if (!DataAccess.isConnected(SegurancaActivity.this)) {
                    Toast.makeText(SegurancaActivity.this, "Sem conexão", Toast.LENGTH_SHORT).show();
                } else if (mTask == null || mTask.getStatus() != AsyncTask.Status.RUNNING) {
                    // The description is read at this moment, so text typed after the tap is not
                    // sent.
                    mTask = new RegistroTask(campus, location, mDescricao.getText().toString());
                    mTask.execute();
                }
            }
        });
    }

    /**
     * Envia registrarOcorrencia e lê a resposta como EmergencyTask: status "Erro" mostra a
     * mensagem do servidor e mantém a tela.
     */
    private class RegistroTask extends AsyncTask<Void, Void, String> {
        private final Campus campus;
        private final SingleLocationProvider.GPSCoordinates location;
        private final String descricao;
        private String wsparams;
        private String pathFileAudio;
        private String token;

        private RegistroTask(Campus campus, SingleLocationProvider.GPSCoordinates location, String descricao) {
            this.campus = campus;
            this.location = location;
            this.descricao = descricao;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work and captures the URL, token and
            // audio path, so the request uses the values current at start.
            DataAccess dataAccess = DataAccess.getInstance(SegurancaActivity.this);
            wsparams = dataAccess.getBaseSecurityURLString();
            token = dataAccess.getToken();
            pathFileAudio = mDataModel.getPathFileAudio();
        }

        @Override
        protected String doInBackground(Void... params) {
            StringBuilder builder = new StringBuilder();
            try {
                // The body is encoded once so that Content-Length counts bytes, not characters; an
                // accented description makes the two differ.
                byte[] postDataBytes = jsonToString().getBytes("UTF-8");
                HttpsURLConnection urlconnection = (HttpsURLConnection) new URL(wsparams).openConnection();
                // Timeouts are in milliseconds: 15 s to connect and 10 s per read.
                urlconnection.setReadTimeout(10000);
                urlconnection.setConnectTimeout(15000);
                urlconnection.setRequestMethod("POST");
                urlconnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                urlconnection.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                urlconnection.setRequestProperty("DEV-USP-MOBILE", "YOUR_DEV_USP_MOBILE_KEY");
                urlconnection.setDoOutput(true);
                urlconnection.getOutputStream().write(postDataBytes);
                // Any status other than 200 skips the body and returns an empty string, which
                // onPostExecute treats like a network failure.
                if (urlconnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlconnection.getInputStream()));
                    String linha;
                    // readLine drops line breaks, so a multi-line reply is joined into one string
                    // before parsing.
                    while ((linha = reader.readLine()) != null) {
                        builder.append(linha);
                    }
                }
                return builder.toString();
            } catch (IOException | JSONException e) {
                MyLog.e(TAG, e.toString());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                if (TextUtils.isEmpty(s)) {
                    mostrarAviso("Não foi possível registrar a sua ocorrência. Tente novamente mais tarde.");
                    return;
                }
                // Expects {"registrarOcorrencia": {"status", "mensagem"}}; a missing key throws
                // JSONException and ends in the generic warning.
                JSONObject resposta = new JSONObject(s).getJSONObject("registrarOcorrencia");
                // Only the exact status "Erro" is a refusal; any other value counts as success.
                if (resposta.getString("status").equals("Erro")) {
                    mostrarAviso(resposta.getString("mensagem"));
                } else {
                    Toast.makeText(SegurancaActivity.this, "Uma nova ocorrência foi registrada para a Guarda Universitaria.", Toast.LENGTH_LONG).show();
                    // Clearing the path makes the next registration start without audio.
                    mDataModel.clearAttachedFile();
                    finish();
                }
            } catch (JSONException e) {
                mostrarAviso("Não foi possível registrar a sua ocorrência. Tente novamente mais tarde.");
            }
        }

        private String jsonToString() throws JSONException, IOException {
            JSONObject obj = new JSONObject();
            // User fields from DataModel may be null, and org.json's put removes the key for a
            // null value, so such fields are left out of the body.
            obj.put("numeroUspUsuario", mDataModel.getMyUSPNumber());
            obj.put("nomeUsuario", mDataModel.getMyName());
            obj.put("emailPrincipalUsuario", mDataModel.getMyUSPEmail());
            obj.put("numeroTelefoneFormatado", mDataModel.getMyPhoneNumber());
            // Local device time, formatted in the default time zone.
            obj.put("dataEmissao", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            // NO_WRAP keeps the Base64 text on one line inside the JSON string; with no
            // attachment, an empty string is sent.
            obj.put("audio", pathFileAudio == null ? "" : Base64.encodeToString(lerArquivo(pathFileAudio), Base64.NO_WRAP));
            obj.put("imagem", "");
            // Coordinates are sent as strings, while campusId and naturezaId are sent as JSON
            // numbers.
            obj.put("latitude", String.valueOf(location.getLatitude()));
            obj.put("longitude", String.valueOf(location.getLongitude()));
            obj.put("campusId", campus.getCampusId());
            obj.put("naturezaId", mTipo);
            obj.put("textoDescricao", descricao);
            obj.put("origem", mDataModel.getOrigin());
            obj.put("token", token);
            return new JSONObject().put("registrarOcorrencia", obj).toString();
        }
    }

    /**
     * Loads the whole file into memory in 8 KB chunks; read returns -1 at end of file.
     */
    private static byte[] lerArquivo(String caminho) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(caminho);
        byte[] buffer = new byte[8192];
        int lidos;
        while ((lidos = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, lidos);
        }
        in.close();
        return bytes.toByteArray();
    }

    private void mostrarAviso(String mensagem) {
        // The OK button has no listener, so it only dismisses the dialog, and the screen stays
        // open with the description and audio for another try.
        new AlertDialog.Builder(this).setTitle("Aviso").setMessage(mensagem).setPositiveButton("OK", null).show();
    }
}
