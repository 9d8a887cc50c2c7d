/*
 * Lets the user pick an alert length in minutes on a seek bar, then starts a bound countdown
 * service, registers the alert state with the backend and shows the time left until the alert
 * ends. Pressing start checks the fine-location permission and takes one location fix. It then
 * checks that the fix lies inside the nearest campus and that the device is connected, and posts a
 * register request on an AsyncTask. Any failure on that path, a register reply with status "Erro"
 * or an unreadable reply calls doStopService. While bound, a Runnable reposted on the main-thread
 * Handler every second refreshes the countdown from SensorService and tears everything down once
 * time reaches zero or the DataModel monitoring flag is false. That flag is the shared state
 * onResume reads to decide whether to rebind and resume the display or to stop a leftover service.
 */
package br.usp.campus_usp;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own SeekBar listener and ServiceConnection, so bindService and unbindService pass
 * this and the callbacks below receive both slider and service events.
 */
public class MonitorActivity2 extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, ServiceConnection {

    private static final String TAG = "MonitorActivity2";
    /**
     * Request code for every location permission request here; onRequestPermissionsResult only
     * reacts to this value.
     */
    private static final int SOLICITAR_MONITORAMENTO = 1;
    private static final boolean DEBUG = false;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; it stays null until the
     * asynchronous bind completes, which is why so many methods null-check it.
     */
    private SensorService mSensorService;
    /**
     * True from a bind call until doUnBindService; it guards unbindService so repeated stop paths
     * do not unbind twice, and onServiceConnected only acts while it is set.
     */
    private boolean mIsBound;

    /**
     * Filled with hours, minutes within the hour and seconds within the minute; for example
     * 3725000 ms gives 1, 2 and 5, shown as 01:02:05.
     */
    private static final String FORMAT = "%02d:%02d:%02d";
    /**
     * Offset added to the seek bar progress to get the alert minutes, so progress 0 means 1 minute
     * and progress 4 means 5 minutes.
     */
    private int mMinValues = 1;

    /**
     * Reassigned from DataModel.getInstance in several places; its monitoring flag decides the
     * button text, what onResume does and whether the ticker keeps going.
     */
    private DataModel mDataModel;
    private TextView mShowTimeToMonitor;
    private Button mStartButton;

    // Rotina para mostrar o tempo decorrido de monitoramento.
    private Handler mHandler = new Handler();

    /**
     * Only used as a Runnable posted to mHandler and never started as a thread, so run executes on
     * the main thread and may touch views. Each run refreshes the screen and reposts itself one
     * second later while the service reports time left.
     */
    private Thread mThreadMonitoring = new Thread() {

        @Override
        public void run() {

            updateScreen();

            try {

                // With a null service reference, updateScreen has already stopped everything and
                // this call throws, so the catch closes the activity; with zero time left the loop
                // simply ends.
                if(mSensorService.getRemainingTime() > 0) {
                    mHandler.postDelayed(this, 1000);
                }

            } catch (Exception e) {
                finish(); //Encerrar a activity
            }


        }
    };

    private TextView mDisplayCountDownTimer; // Time monitoring

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_monitor);

        mDataModel = DataModel.getInstance(this);

        // Get a reference to seek bar
        mSeekBar = findViewById(R.id.seek_bar_id);
        // Registered before the setProgress call below, so a restored value that changes the
        // slider reaches onProgressChanged with fromUser false, updating the label without sending
        // a cancel request.
        mSeekBar.setOnSeekBarChangeListener(this);

        // Get a reference to show time to monitor
        mShowTimeToMonitor = findViewById(R.id.show_time_to_monitor_text_id);

        mDisplayCountDownTimer = findViewById(R.id.countdown_monitoring_id);

        // Set seek bar initial value
        // Acessar o dado para preenche o countdown...
        mSeekBar.setProgress((int) mDataModel.getCountdownInterval());

        // Starts with the placeholder time and hidden handshake views; onResume shows them again
        // if monitoring is already on.
        setNoTime();

        mStartButton = findViewById(R.id.start_monitor);

        mStartButton.setOnClickListener(new View.OnClickListener() {

            /*
            Quero exigir o consentimento do usuario para acessar a localizacao para fazer o alerta.
             */
            @Override
            public void onClick(View view) {

                if (!verificarPermissao()) { //Se estiver "desligado"
                    solicitarPermissao();
                } else {
                    solicitarMonitoramento();
                }
            }

        });



    }

    /**
     * Toggles on the button text: text containing "Entrar" starts monitoring, anything else stops
     * it. onResume, onServiceConnected and doStopService keep that text in step with the
     * monitoring flag.
     */
    private void solicitarMonitoramento() {
        if (mStartButton != null) {

            if (mStartButton.getText().toString().contains("Entrar")) {

                //criando um novo dado na persistencia
                mDataModel = DataModel.getInstance(MonitorActivity2.this);

                // The flag is set and the service is started without waiting for the location or
                // the server post. No usable location, or a register request that the server did
                // not accept, stops them afterwards.
                mDataModel.setMonitoring(true);

                // Stores the raw progress rather than minutes, so onCreate can feed it straight
                // back into setProgress.
                mDataModel.setCountdownInterval(mSeekBar.getProgress());

                // Passes minutes, the progress plus the one-minute offset; the location, area,
                // connection and server checks all finish after this method returns.
                doEscolta(MonitorActivity2.this, mSeekBar.getProgress() + mMinValues);

                // The countdown itself begins later in onServiceConnected, once the bind
                // completes.
                doStartService();

                TextView titulov = findViewById( R.id.title_time_monitor );
                titulov.setVisibility( View.VISIBLE );

                LinearLayout aviso = findViewById(R.id.linear_layout_hand_shake_id);

                aviso.setVisibility(View.VISIBLE);


            } else { //Se o botao tiver escrito Sair de alerta

                // Tells the backend the alert is cancelled before the local service is stopped;
                // the cancel reply never changes local state.
                cancelEscoltaTask();

                doStopService();

                TextView titulov = findViewById( R.id.title_time_monitor );
                titulov.setVisibility( View.INVISIBLE );

                LinearLayout aviso = findViewById(R.id.linear_layout_hand_shake_id);

                aviso.setVisibility(View.INVISIBLE);
            }

        }
    }

    /**
     * Explains why location is needed and then asks with the same request code, so a grant
     * continues through onRequestPermissionsResult.
     */
    private void alertaDialogServicoDeAlerta() {
        new android.app.AlertDialog.Builder(this)
                .setTitle("Servi\u00e7o de alerta")
                .setMessage("App Campus USP precisa de autoriza\u00e7\u00e3o para obter a localiza\u00e7\u00e3o.")

                .setPositiveButton("OK",
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(android.content.DialogInterface dialog,
                                                int which) {
                                ActivityCompat.requestPermissions(MonitorActivity2.this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, SOLICITAR_MONITORAMENTO);
                            }
                        })
                .setNegativeButton("Cancela", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .create()
                .show();
    }

    /*
     * Callback para o evento ocorrido na janela de permissao
     */
    @Override
    public void  onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Se a requisicao foi de permissao para usar o GPS
        if (requestCode == SOLICITAR_MONITORAMENTO) {
            // An empty result array means nothing was decided, so neither a dialog nor monitoring
            // follows.
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On grant the start path runs again; the button still shows the start text,
                    // so this begins monitoring rather than stopping it.
                    solicitarMonitoramento();
                } else { // Quando clica em CANCELAR
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(this.getResources().getString(R.string.titulo_alerta)); // Alerta Titulo
                    builder.setMessage(this.getResources().getString(R.string.mensagem_alerta)); // Alerta Mensagem

                    // Not cancelable, so the user has to choose between opening settings and
                    // dismissing.
                    builder.setCancelable(false);

                    builder.setPositiveButton("CONFIGURA\u00c7\u00d5ES",
                            new DialogInterface.OnClickListener() {

                                // Método SETTINGS do Android
                                public void onClick(DialogInterface dialog, int id) {

                                    /* criamos um Intent para abrir a tela de configurações de aplicativos do Android */
                                    Intent i = new Intent();
                                    // Opens this app's details page, where a permission that can
                                    // no longer be requested from the app can still be switched on
                                    // by hand.
                                    i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                                    /* pegamos o nome do pacote do aplicativo (que será usado para abrir suas configurações na tela) e
                                       colocamos num objeto Uri, e colocamos dentro do Intent */
                                    Uri uri = Uri.fromParts("package", BuildConfig.APPLICATION_ID, null);
                                    i.setData(uri);

                                    /* iniciamos a Activity de configuração de aplicativos, porém apenas para o seu app */
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(i);


                                }

                            });

                    builder.setNegativeButton("CANCELAR",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    dialog.cancel();

                                }
                            });

                    AlertDialog alert11 = builder.create();
                    alert11.show();
                }
            }

        }
    }



    /**
     * Skips a new cancel request while a previous one is still running, so repeated slider
     * callbacks send at most one concurrent request.
     */
    private void cancelEscoltaTask() {
        if ((mEscoltaCancelAsyncTask == null) || (mEscoltaCancelAsyncTask.getStatus() != AsyncTask.Status.RUNNING)) {

            // Se fizer varias chamadas a ordem das chamadas podem trocadas.
            mEscoltaCancelAsyncTask = new EscoltaCancelAsyncTask(getApplicationContext());
            mEscoltaCancelAsyncTask.execute();
        }
    }

    /**
     * Requests a single location fix and validates it before registering; tempoalerta is the alert
     * length in minutes. Each rejection shows a message and calls doStopService, because the
     * service was already started before the fix arrived.
     */
    private void doEscolta(Context context,  int tempoalerta) {

        try {

            SingleLocationProvider.requestSingleUpdate(context,
                    new SingleLocationProvider.LocationCallback() {
                        @Override
                        public void onNewLocationAvailable(SingleLocationProvider.GPSCoordinates location) {

                            //Verificar se esta tudo ok
                            if (location != null && location.getLatitude() == 0.0F) {
                                Toast toast = Toast.makeText(MonitorActivity2.this, "Ative o sistema de localiza\u00e7\u00e3o do seu aparelho.", Toast.LENGTH_LONG);
                                toast.show();
                                doStopService();

                            } else if (location != null) {

                                // Search for the closest campus.
                                Campus campus = mDataModel.getCloserCampus(location);

                                if (campus == null) {
                                    Toast.makeText(getApplicationContext(), "Ocorreu um erro inesperado. Tente novamente", Toast.LENGTH_SHORT).show();
                                    doStopService();
                                } else {

                                    // Check if the location is inside campus area
                                    if (mDataModel.isInsideAreaCampus(campus, location)) {

                                        // Connectivity is only checked after the area test, so a
                                        // user outside every campus gets the area message even
                                        // when offline.
                                        if(DataAccess.isConnected( MonitorActivity2.this)) {
                                            startEscoltaAsyncTask(campus, location, tempoalerta);
                                        }
                                        else{
                                            Toast.makeText(MonitorActivity2.this,"Sem conex\u00e3o.", Toast.LENGTH_SHORT).show();
                                            doStopService();
                                        }

                                    } else {

                                        // Passed false, so pressing OK only closes the dialog and
                                        // the activity stays open.
                                        showAlertWithPositiveButton(MonitorActivity2.this, "Voc\u00ea est\u00e1 fora da \u00e1rea de atendimento", "A utiliza\u00e7\u00e3o do aplicativo s\u00f3 \u00e9 poss\u00edvel dentro de algum dos campi da USP.", false);
                                        doStopService();

                                    }
                                }

                            } else {
                                // Error obtaining user's location
                                // Notificar usuario
                                Toast.makeText(getApplicationContext(), "N\u00e3o foi poss\u00edvel obter a sua localiza\u00e7\u00e3o.", Toast.LENGTH_SHORT).show();
                                doStopService();
                            }
                        }
                    });
        } catch (Exception e) {

        }
    }

    /**
     * Like cancelEscoltaTask, drops the request when a register task is still running instead of
     * posting a second one.
     */
    private void startEscoltaAsyncTask(Campus campus, SingleLocationProvider.GPSCoordinates location, int tempoalerta) {
        if ((mEscoltaAsyncTask == null) || (mEscoltaAsyncTask.getStatus() != AsyncTask.Status.RUNNING)) {
            // Se fizer varias chamadas a ordem das chamadas podem trocadas.
            mEscoltaAsyncTask = new EscoltaAsyncTask(getApplicationContext(), campus, location, tempoalerta);
            mEscoltaAsyncTask.execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated menu visible.
        getMenuInflater().inflate(R.menu.menu_monitor, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow only closes this screen; a service started with startService keeps running
        // after the unbind in onPause.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }




    /**
     * Progress is the alert length minus one minute; read when starting, when saving the interval
     * and when computing the countdown.
     */
    private SeekBar mSeekBar;

    /**
     * Kept so the status checks can refuse overlapping requests of the same kind.
     */
    private EscoltaAsyncTask mEscoltaAsyncTask;
    private EscoltaCancelAsyncTask mEscoltaCancelAsyncTask;

    /**
     * Set in each task's onPreExecute and read by its jsonToString for the token, so it only holds
     * a value once a task has been executed.
     */
    private DataAccess mDataAccess;

    /**
     * Report the problem
     */
    private class EscoltaAsyncTask extends AsyncTask<Void, Void, String> {

        private static final String TAG = "EscoltaAsyncTask";


        /**
         * Hold the campus, location and minutes captured by doEscolta, so the request describes
         * the fix taken when the user pressed start.
         */
        private Context wscontext;
        private String wsparams;
        private Campus campus;
        private SingleLocationProvider.GPSCoordinates location;
        private int time;

        private EscoltaAsyncTask(Context context, Campus campus, SingleLocationProvider.GPSCoordinates location, int time) {
            super();

            this.wscontext = context;
            this.campus = campus;
            this.location = location;
            this.time = time;

        }

        /**
         * Runs on the main thread before doInBackground; it fetches the register URL and refreshes
         * the outer DataAccess and DataModel fields that jsonToString later reads on the
         * background thread.
         */
        protected void onPreExecute() {
            super.onPreExecute();

            mDataAccess = DataAccess.getInstance(this.wscontext);

            this.wsparams = mDataAccess.getBaseSecurityURLRegisterOccor();

            mDataModel = DataModel.getInstance(this.wscontext);

        }

        @Override
        protected String doInBackground(Void... params) {

            // Stays empty unless the server answers HTTP 200, so any other status returns an empty
            // string, which onPostExecute cannot parse and treats as a failure.
            StringBuilder sb = new StringBuilder();
            HttpsURLConnection urlConnection = null;

            try {

                // The body is built before any connection is opened, so a JSON failure returns
                // null without network traffic.
                byte[] postData = jsonToString().getBytes();

                URL url = new URL(wsparams); // here is your URL path

                urlConnection = (HttpsURLConnection) url.openConnection();

                // Read timeout 10 s and connect timeout 15 s; a timeout surfaces as an IOException
                // and the method returns null.
                urlConnection.setReadTimeout(10000 /* milliseconds */);
                urlConnection.setConnectTimeout(15000 /* milliseconds */);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");


                // Uses the byte count of the encoded body rather than the string length, so it
                // matches exactly what is written below.
                urlConnection.setRequestProperty("Content-Length", String.valueOf(postData.length));
                urlConnection.setRequestProperty("DEV-USP-MOBILE", "YOUR_DEV_USP_MOBILE_KEY");


                // Enables a request body; the body is fully written before getResponseCode sends
                // the request and waits for the reply.
                urlConnection.setDoOutput(true);
                OutputStream outstream = urlConnection.getOutputStream();
                outstream.write(postData);

                int responseCode = urlConnection.getResponseCode();


                if ( responseCode == HttpsURLConnection.HTTP_OK ) {


                    InputStream in = urlConnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                }

                return sb.toString();

            } catch(JSONException e) {
                MyLog.e(TAG, "Erro ao criar json. ");
            } catch(IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on every path, exceptions included, so the connection is released whether
                // the method returns the body or null.
                if (urlConnection != null) urlConnection.disconnect();
            }

            return null;
        }

        /**
         * Runs on the main thread, so it can call doStopService directly. Only a parsed reply
         * whose registrarEstadoAlerta status differs from "Erro" leaves monitoring active.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {

                JSONObject jobj = new JSONObject(result.toString());

                // A reply without this object throws JSONException and is handled as a failed
                // registration.
                JSONObject obj = jobj.getJSONObject("registrarEstadoAlerta");

                String status    = obj.getString("status");
                // Reading mensagem with getString also rejects a reply that lacks it; its text is
                // not otherwise used.
                String mensagem = obj.getString("mensagem");

                // The literal status "Erro" stops monitoring, and so does an empty or null result
                // (no reply from the server), which fails parsing below.
                if (status.equals("Erro")) {

                    MonitorActivity2.this.doStopService(); // Cancel the monitoring if post didn't happen.

                }

            } catch (JSONException e) {
                MyLog.i(TAG, "Mensagem no parse de resposta: " + e.toString());
                MonitorActivity2.this.doStopService();

            } catch (Exception e) {
                // A null result throws NullPointerException on toString and ends here, stopping
                // monitoring just like a parse error.
                MyLog.i(TAG, "Mensagem no parse de resposta: " + e.toString());
                MonitorActivity2.this.doStopService();
            }

        }

        /**
         * Builds {"registrarEstadoAlerta": {...}} with user data, position, campus, alert minutes,
         * issue time and session token; latitude, longitude and minutes go out as strings, e.g.
         * time 5 becomes "5".
         */
        private String jsonToString() throws JSONException {

            // A new formatter per call, using the device's default time zone and locale, so no
            // SimpleDateFormat instance is shared between tasks.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            JSONObject jsobj = new JSONObject();


            JSONObject jsld = new JSONObject();
            /** POST Params. */

            jsld.put("numeroUspUsuario", mDataModel.getMyUSPNumber());  //user
            jsld.put("nomeUsuario", mDataModel.getMyName()); // name
            jsld.put("emailPrincipalUsuario", mDataModel.getMyUSPEmail());  // email
            jsld.put("numeroTelefoneFormatado", mDataModel.getMyPhoneNumber());

            jsld.put("latitude", String.valueOf(location.getLatitude()));
            jsld.put("longitude", String.valueOf(location.getLongitude()));

            /** Campo nova estrutura. */
            jsld.put("campusId", campus.getCampusId());

            jsld.put("tempoAlerta", String.valueOf(time));

            // date: String - This field must be sent as a date in the format:  YYYY-MM-DD HH24:MI:SS
            jsld.put("dataEmissao", formatter.format(new Date()));

            // Sempre que faco uma requisicao no backoffice eu mando o token.
            jsld.put("token", mDataAccess.getToken());

            jsobj.put("registrarEstadoAlerta", jsld);

            // Nao registrar o token nem os dados pessoais no log.
            MyLog.d(TAG, ":jsonToString - " + jsld.names());

            return jsobj.toString();

        }
    }

    /**
     * Sends the cancel request with only the user number and token; unlike the register task, its
     * reply is only logged and never alters local monitoring state.
     */
    private class EscoltaCancelAsyncTask extends AsyncTask<Void, Void, String> {

        private static final String TAG = "EscoltaCancelAsyncTask";

        private Context wscontext;
        private String wsparams;

        private EscoltaCancelAsyncTask(Context context) {
            super();

            this.wscontext = context;

        }

        protected void onPreExecute() {
            super.onPreExecute();

            // As in the register task, this main-thread step refreshes the shared DataAccess and
            // DataModel fields before the background body reads them.
            mDataAccess = DataAccess.getInstance(this.wscontext);

            this.wsparams = mDataAccess.getBaseSecurityURLCancelRegisterOccor();

            mDataModel = DataModel.getInstance(this.wscontext);
        }

        @Override
        protected String doInBackground(Void... params) {

            StringBuilder sb = new StringBuilder();
            HttpsURLConnection urlConnection = null;

            try {

                // Same request flow as the register task: same timeouts, a body only on HTTP 200,
                // and null on any exception.
                byte[] postData = jsonToString().getBytes();

                URL url = new URL(wsparams); // here is your URL path

                urlConnection = (HttpsURLConnection) url.openConnection();

                urlConnection.setReadTimeout(10000 /* milliseconds */);
                urlConnection.setConnectTimeout(15000 /* milliseconds */);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");


                urlConnection.setRequestProperty("Content-Length", String.valueOf(postData.length));
                urlConnection.setRequestProperty("DEV-USP-MOBILE", "YOUR_DEV_USP_MOBILE_KEY");


                urlConnection.setDoOutput(true);
                OutputStream outstream = urlConnection.getOutputStream();
                outstream.write(postData);

                int responseCode = urlConnection.getResponseCode();


                if ( responseCode == HttpsURLConnection.HTTP_OK ) {


                    InputStream in = urlConnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                }

                MyLog.d(TAG, "doInBackground - response backend" + sb.toString());

                return sb.toString();

            } catch(JSONException e) {
                MyLog.e(TAG, "Erro ao criar json. ");
            } catch(IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
            }

            return null;
        }

        /**
         * A null result throws on toString and lands in the generic catch; on every outcome only a
         * log line is written and monitoring state is left as it is.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {

                MyLog.d(TAG, ":onPostExecute - response backend" + result.toString());

                JSONObject jobj = new JSONObject(result);

                JSONObject obj = jobj.getJSONObject("cancelarEstadoAlerta");

                String status    = obj.getString("status");
                String mensagem = obj.getString("mensagem");

                if (status.equals("Erro")) {
                    MyLog.i(TAG, "erro from backend " + mensagem);
                }


            } catch (JSONException e) {
                MyLog.i(TAG, "erro parse jason" + e.toString());
            } catch (Exception e) {
                MyLog.i(TAG, "Processamento com erro" + e.toString());
            }

        }

        /**
         * Request body is {"cancelarEstadoAlerta": {"numeroUspUsuario": ..., "token": ...}}; the
         * token comes from mDataAccess, which onPreExecute has already set.
         */
        private String jsonToString() throws JSONException {

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            JSONObject jsobj = new JSONObject();


            JSONObject jsld = new JSONObject();
            /** POST Params. */

            jsld.put("numeroUspUsuario", mDataModel.getMyUSPNumber());  //user

            // Sempre que faco uma requisicao no backoffice eu mando o token.
            jsld.put("token", mDataAccess.getToken());

            jsobj.put("cancelarEstadoAlerta", jsld);

            // Nao registrar o token no log.
            MyLog.d(TAG, "jsonToString - " + jsld.names());

            return jsobj.toString();

        }


    }

    /**
     * Formats a millisecond interval with FORMAT; for example 300000 ms gives 0 hours, 5 - 0 = 5
     * minutes and 300 - 300 = 0 seconds, shown as 00:05:00.
     */
    private void setInitialCountDownTimer(long countdownInterval) {

        mDisplayCountDownTimer.setText("" + String.format(FORMAT, TimeUnit.MILLISECONDS.toHours(countdownInterval), TimeUnit.MILLISECONDS.toMinutes(countdownInterval) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(countdownInterval)), TimeUnit.MILLISECONDS.toSeconds(countdownInterval) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(countdownInterval))));

    }

    /**
     * Resets the countdown to the placeholder and hides the title and handshake views; called
     * whenever monitoring stops or is about to be restarted.
     */
    private void setNoTime() {

        mDisplayCountDownTimer.setText("--:--:--");

        TextView titulov = findViewById( R.id.title_time_monitor );
        titulov.setVisibility( View.INVISIBLE );

        LinearLayout aviso = findViewById(R.id.linear_layout_hand_shake_id);

        aviso.setVisibility(View.INVISIBLE);
    }

    /**
     * Updates the minutes label on every change and, only for user-driven changes while
     * monitoring, sends the backend cancel request.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        MyLog.d(TAG, "onProgressChanged..." + fromUser);

        MyLog.d(TAG, "onProgressChanged:Monitoring..." + mDataModel.isMonitoring());

        // Programmatic changes such as the restore in onCreate arrive with fromUser false, so
        // restoring the saved value never cancels an alert.
        if ( mDataModel.isMonitoring() && fromUser) {

            MyLog.d(TAG, "onProgressChanged:... call cancel escolta.");

            // Encaminhar requisicao para remover do banco.
            cancelEscoltaTask();

        }

        // Update the textView with progress value of SeekBar
        if ((progress + mMinValues) == 1) {
            // Progress 0 plus the one-minute offset gives the singular "1 minuto"; progress 9
            // gives "10 minutos".
            mShowTimeToMonitor.setText(
                    String.valueOf(progress+mMinValues) + " minuto");
        } else {
            mShowTimeToMonitor.setText(
                    String.valueOf(progress + mMinValues) + " minutos");
        }

    }

    /**
     * Stops monitoring as soon as the user grabs the slider: the backend cancel is sent if
     * monitoring, the ticker is removed, the service is stopped and the flag is cleared. The start
     * button stays disabled until onStopTrackingTouch, so a new alert can only start with the
     * final value.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        /*
        Quando o usuario muda o count down o temporizador simplesmente deve mostra.
        Isto obviamente deve desativar o monitoramento? Nao me parece correto
        alterar o valor do temporizador dinanicamente e ainda ficar monitorando.
         */

        MyLog.d(TAG, "onStartTrackingTouch...");

        MyLog.d(TAG, "onStartTrackingTouch:Monitoring..." + mDataModel.isMonitoring());

        if (mDataModel.isMonitoring()) {  // Evitar de encaminhar caso a session de monitoramento tenha finalizado

            MyLog.d(TAG, "onStartTrackingTouch:... cancel escolta.");

            cancelEscoltaTask();
        }


        // Unscheduled
        mHandler.removeCallbacks(mThreadMonitoring);

        // Update the countdown timer values
        setNoTime();

        // Lembrar que o servico deve ser parado, pois a mudanca do countdown vai requere um novo valor.
        if (mSensorService != null) {
            // The timer is stopped through the reference while it is still valid; doStopService
            // then unbinds, stops the service and resets the screen.
            mSensorService.stop();
            doStopService();
        }

        // Criando um novo registro.
        mDataModel = DataModel.getInstance(MonitorActivity2.this);
        // Cleared again here because doStopService only runs above when a service is bound;
        // without one, this line alone turns monitoring off.
        mDataModel.setMonitoring(false);

        // Disable button
        mStartButton.setEnabled(false);
        mStartButton.setText(R.string.start_monitor); // Configurar texto do botao
        // Depois disto eu tenho que reativar o button [ novamente ]

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Re-enables starting once the drag ends, pairing with the disable in
        // onStartTrackingTouch.
        mStartButton.setEnabled(true);
    }

    @Override
    protected void onResume() {
        // The reload below runs only when the campus list exists but is empty and the platform is
        // Android 6.0 or newer; a null list skips it.
        super.onResume();

        // init section
        /*
            O estado agora indica o rompimento da ligacao de internet.
            Neste caso a atividade foi avisada que o aplicativo agora esta sem dados.
         */
        if ((mDataModel.getListCampus() != null) && mDataModel.getListCampus().isEmpty() &&
                (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)) {
            // Load all data from persistence.
            Util.reloadDataUser(MonitorActivity2.this);

        }

        // Fetched again after the possible reload so the flag read below reflects current data.
        mDataModel = DataModel.getInstance(this);

        Button start_monitor = findViewById(R.id.start_monitor);

        /*
            Settar o botao de entrar e sair de alerta.
         */
        if (mDataModel.isMonitoring()) {

            start_monitor.setText("Sair de alerta");

            TextView titulov = findViewById( R.id.title_time_monitor );
            titulov.setVisibility( View.VISIBLE );

            LinearLayout aviso = findViewById(R.id.linear_layout_hand_shake_id);

            aviso.setVisibility(View.VISIBLE);

            // Rebinding triggers onServiceConnected, which restarts the one-second ticker and
            // keeps a countdown that still has time left.
            doBindService();

        } else {
            start_monitor.setText("Entrar em alerta");

            TextView titulov = findViewById( R.id.title_time_monitor );
            titulov.setVisibility( View.INVISIBLE );

            LinearLayout aviso = findViewById(R.id.linear_layout_hand_shake_id);

            aviso.setVisibility(View.INVISIBLE);

            // A service still running while the flag is off is bound and then stopped; the bind
            // uses flag 0, so it only attaches to the existing instance.
            if (isMyServiceRunning(SensorServiceImp.class)) {
                // Try again to stop the resources.
                doBindService();
                // doStopService also calls stopService, which ends the service even if the bind
                // has not connected yet.
                doStopService();
            }

            //Atualizar o countdown timer
            updateScreen();
        }



        // end of section

    }

    @Override
    protected void onPause() {
        // Unbinding pairs with the binds made in onResume and doStartService; the service was
        // started with startService, so it keeps counting while the screen is away and onResume
        // rebinds to it.
        super.onPause();

        //unbind na pausa.
        doUnBindService();

        // Unscheduled
        mHandler.removeCallbacks(mThreadMonitoring);
    }

    // ServiceConnection start
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {

        // Casts to SensorBinder; any other binder type would throw ClassCastException here.
        mSensorService = ((SensorBinder) service).getServico();

        // Alert length in milliseconds from the current slider value, e.g. progress 4 gives (4 +
        // 1) * 60 * 1000 = 300000 ms.
        long countdownInterval = (mSeekBar.getProgress() + mMinValues) * 60 * 1000;

        // Skipped when doUnBindService has already cleared the flag before this callback arrived.
        if (mIsBound) {

            if (mSensorService != null) {

                // Nao posso criar um novo temporizador NAO vai permitir hand-shake!!!
                if (mSensorService.getRemainingTime() == 0) {

                    // Only a service with no time left gets a new countdown; rebinding after
                    // returning to the screen keeps the countdown already in progress.
                    mSensorService.start(countdownInterval);

                }

            } else {
                MyLog.i(TAG, "O servico ainda nao foi conectado...");
            }

            // Runs the first tick at once; each tick then reposts itself one second later.
            mHandler.post(mThreadMonitoring);

            Button start_monitor = findViewById(R.id.start_monitor);

            start_monitor.setText("Sair de alerta");


        }


    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        Log.i(TAG, "onServiceDisconnected...");
        // The next tick sees the null reference, so the screen and service are torn down and the
        // activity finishes.
        mSensorService = null;

    }

    // ServiceConnection end

    /*
        + start section screen update

        Nao saber se a activity esta 'running' ou 'destroyed' durante a atualizacao da tela!
     */
    private void updateScreen() {

        // Starts at zero, so with no bound service the method acts as if time had run out and
        // stops monitoring.
        long millis = 0;

        if (mSensorService != null) {
            millis = mSensorService.getRemainingTime();
            mDisplayCountDownTimer.setText("" + String.format(FORMAT, TimeUnit.MILLISECONDS.toHours(millis), TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)), TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))));
        }

        // Zero time left ends the alert: this tick stops and unbinds the service and resets the
        // screen.
        if (millis == 0) {
            doStopService();

        }

        // Also stops when another path, such as onStartTrackingTouch or a failed registration, has
        // already cleared the monitoring flag.
        if (!mDataModel.isMonitoring()) {

            doStopService();

        }

    }

    /**
     * Flag 0 means the bind never creates the service and only connects to one already started;
     * mIsBound is set whatever bindService returns.
     */
    private void doBindService() {
        MyLog.i(TAG, "doBindService...");

        bindService(new Intent(MonitorActivity2.this, SensorServiceImp.class),
                this, 0);

        mIsBound = true;
    }

    /**
     * Guarded by mIsBound, so calls from several stop paths unbind only once.
     */
    private void doUnBindService() {

        MyLog.i(TAG, "doUnBindService...");

        if (mIsBound) {
            // Detach our existing connection.
            MyLog.i(TAG, "unbindService -- callback...");
            unbindService(this);
            mIsBound = false;

        }
    }

    /**
     * startService keeps the service alive after this activity unbinds in onPause; the bind with
     * flag 0 then connects to the instance that startService just requested.
     */
    private void doStartService() {
        MyLog.i(TAG, "doStartService... ");

        Intent i = new Intent(this, SensorServiceImp.class);

        startService(i);

        bindService(i, this,
                0);

        mIsBound = true;

    }

    /**
     * Order matters: the ticker is removed first so no tick runs mid-teardown, then the timer is
     * stopped through the still-valid reference, and only then is the service unbound and stopped.
     * The screen reset and cleared flag let other stop paths call this again with the same end
     * state.
     */
    private void doStopService() {

        // Unscheduled
        mHandler.removeCallbacks(mThreadMonitoring);

        if (mSensorService != null) mSensorService.stop();

        doUnBindService(); // Nao tem problemas em ser chamado de varios lugares

        Intent i = new Intent(this, SensorServiceImp.class);
        stopService(i);

        /*
        Update the countdown timer
         */
        setNoTime();

        // Criando um novo dado no repositorio.
        mDataModel = DataModel.getInstance(this);
        // onResume and updateScreen read this cleared flag to keep the screen stopped.
        mDataModel.setMonitoring(false);

        // Set default button text
        Button start_monitor = findViewById(R.id.start_monitor);

        start_monitor.setText("Entrar em alerta");

        TextView titulov = findViewById( R.id.title_time_monitor );
        titulov.setVisibility( View.INVISIBLE );

        LinearLayout aviso = findViewById(R.id.linear_layout_hand_shake_id);

        aviso.setVisibility(View.INVISIBLE);
    }

    /**
     * Matches running services by fully qualified class name; onResume uses it to find a service
     * left running after monitoring was turned off.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {

                return true;
            }
        }
        return false;
    }

    private void showAlertWithPositiveButton(final Context context, String title, String message, final boolean isfinished)
    {
        try {
            // Skips the dialog while the activity is finishing, since a closing window cannot host
            // it; any other exception while showing is ignored.
            if (!isFinishing())
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setCancelable(false);

                builder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            // With isfinished true, pressing OK also closes the activity.
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.cancel();

                                // Finalizar o activity
                                if (isfinished) finish();

                            }
                        });

                AlertDialog alert11 = builder.create();
                alert11.show();

            }
        } catch (Exception e) {

        }

    }

    /*
     * Quero exigir o consentimento do usuario para acessar a localizacao para fazer o alerta.
     */
    private boolean verificarPermissao() {
        // Checks only fine location; holding coarse location alone counts as not granted.
        return ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Shows an explanation first when the system reports an earlier refusal and otherwise asks
     * directly; both routes use SOLICITAR_MONITORAMENTO, so the answer arrives in
     * onRequestPermissionsResult.
     */
    private void solicitarPermissao() {

        /*
         * Check if the app has requested this permission previously and the user denied the request.
         * Return Value: If the user previously denied the permission, returns true, otherwise false.
         */

        if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(this.getResources().getString(R.string.titulo_permissao_monitoramento)); // Alerta Titulo
            builder.setMessage(this.getResources().getString(R.string.mensagem_permissao_monitoramento)); // Alerta Mensagem

            builder.setCancelable(false);

            builder.setPositiveButton("PERMITIR",
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                            ActivityCompat.requestPermissions(MonitorActivity2.this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, SOLICITAR_MONITORAMENTO);

                        }

                    });

            builder.setNegativeButton("CANCELAR",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();

                        }
                    });

            AlertDialog alert11 = builder.create();
            alert11.show();

        } else {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, SOLICITAR_MONITORAMENTO);
        }

    }

} // end class
