/*
 * Runs a screen in one of two modes, chosen by the DISPLAY_HOME_AS_UP boolean extra. When the
 * extra is false, the screen only captures a phone number. The button saves it to DataModel and a
 * preferences slot, then closes, while the notification controls stay hidden and back is ignored.
 * When the extra is true, the screen shows a notification opt-in switch, first set from
 * preferences slot 9. The button sends that choice to the server through NotificacaoRegistroTask.
 * Only a reply without error saves the choice and closes the screen, while an error reloads the
 * stored state into DataModel.
 */
package br.usp.campus_usp;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import br.usp.campus_usp.repositorio.http.NotificacaoHttp;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity {
    private static final String TAG = "SettingsActivity";
    private static final boolean DEBUG = false;

    private EditText mMyPhone;
    private Button mOkPhone;
    private DataModel mDataModel = null;

    TextView notificacao_label;
    TextView comunicado_label;
    TextView comunicado_informacao_label;
    SwitchCompat switch_view;

    private NotificacaoRegistroTask mTask;
    private boolean mHomeUpNavegation;

    static final String DISPLAY_HOME_AS_UP = "DISPLAY_HOME_AS_UP";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);


        // The launching intent must carry extras. If the key is missing it reads as false, which
        // selects phone-entry mode.
        mHomeUpNavegation = getIntent().getExtras().getBoolean(DISPLAY_HOME_AS_UP);
        mDataModel = DataModel.getInstance(this);

        String phone;
        try {
            // savePhone writes the same slot.
            phone = Util.loadKeyPreferences(this, Util.SLOT_TELEFONE);
        } catch (Exception ex) {
            // On failure the field starts empty. The storage permission toast shows only on API 23
            // and above, where runtime permissions apply.
            phone = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Toast toast = Toast.makeText(getApplicationContext(), "Verifique se app Campus USP tem permissão de acesso ao Storage!", Toast.LENGTH_SHORT);
                toast.show();
            }
        }


        mMyPhone = findViewById(R.id.my_phone_number);
        // The mask watcher is attached before any setText, so the loaded number is formatted as
        // well.
        mMyPhone.addTextChangedListener(MaskPhone.insert(MaskPhone.CELULAR_MASK, mMyPhone));

        if (null != phone && phone.length() > 0) mMyPhone.setText(phone);

        // In settings mode a number held by DataModel replaces the one read from the slot.
        if (mHomeUpNavegation && mDataModel != null && mDataModel.getMyPhoneNumber() != null && mDataModel.getMyPhoneNumber().length() > 0) {
            mMyPhone.setText(mDataModel.getMyPhoneNumber());
        }


        mOkPhone = findViewById(R.id.ok_pone_button);
        notificacao_label  = findViewById(R.id.notificacao_label);
        comunicado_label  = findViewById(R.id.receber_comunicados_label);
        comunicado_informacao_label  = findViewById(R.id.receber_comunicados_informacao_label);

        switch_view = findViewById(R.id.switchcompat);

        if (mHomeUpNavegation) {
            // Must run before showRegistrarServico, which sets the switch from the DataModel flag
            // this loads from slot 9.
            obterEstadoInicialPermissaoNotificacao();
            ActionBar supportActionBar = getSupportActionBar();
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            showRegistrarServico();

        } else {
            // In phone-entry mode the same button is relabelled to save the phone.
            mOkPhone.setText("Salvar telefone");
            esconderSolicitacaoRegistroNotificacao();
        }


    }

    private void esconderSolicitacaoRegistroNotificacao()
    {
        if ( notificacao_label != null) {
            // INVISIBLE keeps the views' space in the layout, so the rest of the layout does not
            // shift.
            notificacao_label.setVisibility(View.INVISIBLE);
        }
        if ( comunicado_label != null) {
            comunicado_label.setVisibility(View.INVISIBLE);
        }
        if ( comunicado_informacao_label != null) {
            comunicado_informacao_label.setVisibility(View.INVISIBLE);
        }
        if (switch_view != null) {
            switch_view.setVisibility(View.INVISIBLE);
        }
    }

    private void showRegistrarServico()
    {
        if ( notificacao_label != null) {
            notificacao_label.setVisibility(View.VISIBLE);
        }
        if ( comunicado_label != null) {
            comunicado_label.setVisibility(View.VISIBLE);
        }
        if ( comunicado_informacao_label != null) {
            comunicado_informacao_label.setVisibility(View.VISIBLE);
        }
        if (switch_view != null) {
            switch_view.setVisibility(View.VISIBLE);
        }
        // The switch shows the DataModel flag that obterEstadoInicialPermissaoNotificacao has just
        // loaded.
        switch_view.setChecked(mDataModel.isPermissaoReceberNotificacao());
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow simply finishes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onBackPressed() {
        // In phone-entry mode back does nothing, so the save button is the only way out.
        if (mHomeUpNavegation) {
            super.onBackPressed();
        }
    }

    /**
     * Button handler. Settings mode sends the opt-in to the server and closes only on success.
     * Phone-entry mode stores the typed number in DataModel and its slot, then closes without
     * validating it.
     */
    public void savePhone(View view) {
        if(mHomeUpNavegation){
            mDataModel = DataModel.getInstance(this);
            // The flag is set before the request. If the request fails,
            // obterEstadoInicialPermissaoNotificacao resets it from slot 9.
            mDataModel.setPermissaoReceberNotificacao(switch_view.isChecked());
            solicitarCadastroNotificacao();
        }else{
            mDataModel = DataModel.getInstance(this);
            mDataModel.setMyPhoneNumber(mMyPhone.getText().toString());
            Util.saveKeyPreferences(this, Util.SLOT_TELEFONE, mMyPhone.getText().toString());
            finish();
        }
    }

    /**
     * Trims the text and turns dashes into spaces, requires exactly 11 characters, then matches
     * the original text against Patterns.PHONE. "12345678901" passes the length check.
     * "123456-78901" becomes "123456 78901", which has 12 characters and fails.
     */
    public final static boolean isValidPhoneNumber(CharSequence target) {
        boolean isvalid = false;
        if (target == null) {
            isvalid = false;
        } else {
            String filtered = target.toString().replace("-", " ").trim();
            if (filtered.length() != 11) {
                isvalid = false;
            } else {
                isvalid = Patterns.PHONE.matcher(target).matches();
            }
        }
        return isvalid;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A reload happens only for a non-null, empty campus list, and only on API 23 and above.
        if (mDataModel.getListCampus() != null && mDataModel.getListCampus().isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Util.reloadDataUser(this);
            }
        }
    }


    /**
     * Sends the opt-in to the server off the main thread as "S" or "N" together with mWsuserid.
     * The reply is parsed back on the main thread.
     */
    class NotificacaoRegistroTask extends AsyncTask<Void, Void, String> {
        private String mWsuserid;
        private boolean solicitarRegistro;

        public NotificacaoRegistroTask(String wsuserid, boolean solicitarRegistro) {
            mWsuserid = wsuserid;
            this.solicitarRegistro = solicitarRegistro;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {

            return NotificacaoHttp.registrarCapital(mWsuserid,  solicitarRegistro ? "S": "N");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A null result does nothing here: no toast, no reset, and the screen stays open.
            if (null != result) {
                try {
                    JSONObject resultado = new JSONObject(result);
                    boolean erro;
                    String mensagemErro;
                    // The "erro" key is required. If it is missing, the JSONException is handled
                    // like an error reply.
                    erro = resultado.getBoolean("erro");
                    // If mensagemErro is absent it becomes null, and the generic toast is shown
                    // instead.
                    mensagemErro = resultado.optString("mensagemErro", null);
                    if (erro) {
                        if (null != mensagemErro){
                            Toast.makeText(getApplicationContext(),  mensagemErro, Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(getApplicationContext(),  "Não foi possível salvar sua solitação. Tente mais tarde", Toast.LENGTH_SHORT).show();
                        }
                        // Puts DataModel's flag back to the stored choice. The switch keeps what
                        // the user set.
                        obterEstadoInicialPermissaoNotificacao();
                    }else{
                        salvarNovaConfiguracao();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),  "Não foi possível salvar sua solitação. Tente mais tarde", Toast.LENGTH_SHORT).show();
                    obterEstadoInicialPermissaoNotificacao();
                }
            }
        }

        /**
         * Runs only after a reply whose erro is false. It saves the choice to DataModel and to
         * slot 9, then closes the screen.
         */
        private void salvarNovaConfiguracao()
        {

            Toast.makeText(getApplicationContext(), "Configurações salvas!", Toast.LENGTH_SHORT).show();
            mDataModel.setPermissaoReceberNotificacao(switch_view.isChecked());
            // Slot 9 stores the opt-in as "S" or "N" and is read back by
            // obterEstadoInicialPermissaoNotificacao.
            Util.saveKeyPreferences(getApplicationContext(), 9, switch_view.isChecked() ? "S" : "N");
            SettingsActivity.this.finish();
        }
    }


    private void solicitarCadastroNotificacao() {
        // One request at a time. A tap after the last request ended, as after a failure, sends a
        // new one.
        if (null == mTask || mTask.getStatus() == AsyncTask.Status.FINISHED) {
            // The token and the switch state are read at tap time.
            mTask = new NotificacaoRegistroTask(mDataModel.getTokenUSP(), switch_view.isChecked());
            mTask.execute();
        }
    }


    private void obterEstadoInicialPermissaoNotificacao() {
        // Any value other than "S", including an empty slot, means notifications are off.
        if (  Util.loadKeyPreferences(getApplicationContext(), 9) != null
                && Util.loadKeyPreferences(getApplicationContext(), 9).equals("S")) {
            mDataModel.setPermissaoReceberNotificacao(true);
        }else{
            mDataModel.setPermissaoReceberNotificacao(false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
