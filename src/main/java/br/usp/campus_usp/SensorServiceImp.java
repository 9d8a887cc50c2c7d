/*
 * Runs as a bound, sticky Android service that listens to the accelerometer through
 * ShakeEventListener and turns a shake into an emergency report, but only while a timed monitoring
 * window is open. start opens the window with a CountDownTimer: each tick records the remaining
 * time, and the finish calls stop, which clears the times and the monitoring flag. A shake inside
 * the window vibrates the phone and calls doSendData. doSendData asks SingleLocationProvider for
 * one fix, checks it against the nearest campus and the network, then launches EmergencyTask. That
 * task posts a JSON body over HTTPS on a background thread and shows the reply in a toast.
 */
package br.usp.campus_usp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Vibrator;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorServiceImp extends Service implements SensorService {
    private static final String TAG = "SensorServiceImp";
    private static final boolean DEBUG = false;

    private ShakeEventListener mSensorListener;
    private SensorManager mSensorManager;
    private DataModel mDataModel;
    private DataAccess mDataAccess;
    /**
     * Window length in ms as passed to start. It is zero after stop.
     */
    private long mLengthTime;
    /**
     * millisUntilFinished from the latest tick. Ticks come every 1000 ms, so this can trail the
     * true remaining time by up to a second.
     */
    private long mRemainingTime;
    /**
     * Kept so that startEmergencyTask can refuse to launch a second report while one is running.
     */
    private EmergencyTask mEmergencyTask;
    private CountDownTimer mCountDownTimer;
    /**
     * Gates the shake handler. start sets it and stop clears it, so shakes outside a window do
     * nothing.
     */
    private boolean isMonitoring = false;


    @Override
    public void onCreate() {
        // The shake listener is registered once for the service's whole lifetime, at the UI sensor
        // rate, and onDestroy unregisters it. Shakes arrive even when no window is open, and
        // isMonitoring decides whether they count.
        super.onCreate();
        mDataModel = DataModel.getInstance(this);
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mSensorListener = new ShakeEventListener();
        mSensorListener.setOnShakeListener(new ShakeEventListener.OnShakeListener() {
            public void onShake() {
                if (isMonitoring) {
                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    // The 400 ms vibration tells the user the shake was taken before the location
                    // lookup starts.
                    v.vibrate(400);
                    doSendData(SensorServiceImp.this);
                    Toast.makeText(getApplicationContext(), "Handshake realizado", Toast.LENGTH_SHORT).show();
                }
            }
        });
        mSensorManager.registerListener(mSensorListener,
                mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void start(long timeLength) {
        // getLengthTime returns this value until stop or onDestroy runs.
        mLengthTime = timeLength;
        // A countdown still running from an earlier start() would end this window with its onFinish.
        if (null != mCountDownTimer) mCountDownTimer.cancel();
        mCountDownTimer = new CountDownTimer(timeLength, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // With a 60000 ms window, after about 20 s this reads about 40000.
                mRemainingTime = millisUntilFinished;
            }

            @Override
            public void onFinish() {
                // Ends the window when time runs out. stop cancels this already finished timer,
                // zeroes both times and writes false to DataModel.
                stop();
            }
        }.start();
        // This flag, not the timer, is what onShake checks.
        isMonitoring = true;
    }

    @Override
    public void stop() {
        // The null check covers stop running before any start, for example from onTaskRemoved.
        if (null != mCountDownTimer) mCountDownTimer.cancel();
        mRemainingTime = 0;
        mLengthTime = 0;
        isMonitoring = false;
        mDataModel.setMonitoring(isMonitoring);
    }

    @Override
    public long getLengthTime() {
        return mLengthTime;
    }

    @Override
    public long getRemainingTime() {
        long remainingTime = 0;
        // Gives 0 when start was never called. After stop it also gives 0, because stop zeroes
        // mRemainingTime even though the timer object remains.
        if (null != mCountDownTimer) remainingTime = mRemainingTime;
        return remainingTime;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed, using the compatibility form
        // of sticky restart. That form does not promise a later onStartCommand call.
        return START_STICKY_COMPATIBILITY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind builds a new SensorBinder from this service instance.
        return new SensorBinder(this);
    }


    @Override
    public void onDestroy() {
        // Unregistering stops shake callbacks once the service is gone.
        mSensorManager.unregisterListener(mSensorListener);
        if (null != mCountDownTimer) mCountDownTimer.cancel();
        mDataModel = DataModel.getInstance(this);
        // Sets monitoring off directly instead of going through stop, so the time fields keep
        // their values.
        mDataModel.setMonitoring(false);
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the user removes the app's task, the window is closed and the service stops itself,
        // which leads to onDestroy.
        stop();
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    private void startEmergencyTask(Campus campus, SingleLocationProvider.GPSCoordinates location, int naturezaId) {
        // Only one report runs at a time. A new task is built only when none exists or the last
        // one is not RUNNING, because an AsyncTask instance can execute only once.
        if (null == mEmergencyTask || mEmergencyTask.getStatus() != AsyncTask.Status.RUNNING) {
            mEmergencyTask = new EmergencyTask(getApplicationContext(), campus, location, naturezaId);
            mEmergencyTask.execute();
        }
    }


    /**
     * Requests one location fix. In the callback, a chain of checks runs and each failure ends in
     * a toast: latitude 0, null fix, no nearest campus, point outside the campus area, then no
     * network. Only a fix that passes every check reaches startEmergencyTask.
     */
    public void doSendData(Context context) {
        SingleLocationProvider.requestSingleUpdate(context, new SingleLocationProvider.LocationCallback() {
            @Override
            public void onNewLocationAvailable(SingleLocationProvider.GPSCoordinates location) {

                // A non-null fix with latitude exactly 0 is treated as location being switched
                // off. A null fix falls through to the else branch below.
                if (null != location && 0 == location.getLatitude()) {
                    Toast.makeText(SensorServiceImp.this,"Ative o sistema de localização do seu aparelho." ,Toast.LENGTH_LONG).show();
                } else {
                    if (null != location) {
                        Campus campus = mDataModel.getCloserCampus(location);
                        // A null campus is reported as an empty campus list.
                        if (null == campus) {
                            Toast.makeText(getApplicationContext(), "Lista de campus vázia. Ative acesso a internet.",
                                    Toast.LENGTH_SHORT).show();
                        } else if (mDataModel.isInsideAreaCampus(campus, location)) {
                            if (DataAccess.isConnected(SensorServiceImp.this)) {
                                // This is the only nature id this class sends. It reaches the JSON
                                // as naturezaId.
                                int NATUREZA_RISCO = 11;
                                startEmergencyTask(campus, location, NATUREZA_RISCO);
                            } else {
                                Toast.makeText(SensorServiceImp.this, "Sem conexão", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "Está fora da área do serviço de segurança...",
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Não foi possível obter localização do usuário...",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }


    /**
     * Posts one occurrence report. The execute parameters are ignored: the data comes from the
     * constructor, from DataModel and from mDataAccess, which onPreExecute sets.
     */
    private class EmergencyTask extends AsyncTask<String, Void, String> {

        private static final String TAG = "EmergencyTask";
        private static final boolean DEBUG = false;

        private Context wscontext;
        private String wsparams;
        private Campus campus;
        private SingleLocationProvider.GPSCoordinates location;
        private int naturezaId;

        private String pathFileAudio;
        private String pathFileImage;

        private String myPhone;

        private EmergencyTask(Context context, Campus campus, SingleLocationProvider.GPSCoordinates location, int naturezaId) {
            this.wscontext = context;
            this.campus = campus;
            this.location = location;
            this.naturezaId = naturezaId;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground. This way the URL and the shared
            // mDataAccess, which jsonToString needs for the token, are set before the background
            // thread starts.
            mDataAccess = DataAccess.getInstance(SensorServiceImp.this);
            wsparams = mDataAccess.getBaseSecurityURLString();
        }

        @Override
        protected String doInBackground(String... strings) {
            StringBuilder builder;
            BufferedReader reader;
            String linha;

            builder = new StringBuilder();
            HttpsURLConnection urlconnection = null;

            try {
                // The JSON is built here on the background thread, so the date stamp is taken when
                // the request is made.
                String params = jsonToString(mDataModel, naturezaId);

                byte[] postDataBytes = params.getBytes();
                URL url = new URL(wsparams);
                urlconnection = (HttpsURLConnection) url.openConnection();
                // The connect timeout is 15 s and the read timeout is 10 s, so a dead server fails
                // in well under a minute.
                urlconnection.setReadTimeout(10000);
                urlconnection.setConnectTimeout(15000);
                urlconnection.setRequestMethod("POST");
                urlconnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                // The length counts bytes, not characters. A name holding "ç" adds 2 bytes for
                // that letter under UTF-8.
                urlconnection.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                urlconnection.setRequestProperty("DEV-USP-MOBILE", "YOUR_DEV_USP_MOBILE_KEY");
                urlconnection.setDoOutput(true);
                // The body is written first, and getResponseCode then completes the request and
                // reads the status.
                urlconnection.getOutputStream().write(postDataBytes);

                int responseCode = urlconnection.getResponseCode();
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    InputStream inputStream = urlconnection.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(inputStream));

                    while ((linha = reader.readLine()) != null)
                        builder.append(linha);
                }

                return builder.toString();
            } catch (JSONException ex) {
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // The finally block runs on every path, including the return inside try, so the
                // connection is always released.
                if (urlconnection != null) urlconnection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                if (TextUtils.isEmpty(s)) {
                    Toast.makeText(SensorServiceImp.this, "Não foi possível registrar a sua ocorrência. Tente novamente mais tarde.", Toast.LENGTH_LONG).show();
                } else {
                    JSONObject obj;
                    String status;
                    String mensagem;

                    obj = new JSONObject(s);
                    status = obj.getJSONObject("registrarOcorrencia").getString("status");
                    mensagem = obj.getJSONObject("registrarOcorrencia").getString("mensagem");
                    if (status.equals("Erro")) {
                        Toast.makeText(SensorServiceImp.this, mensagem, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(SensorServiceImp.this, "Uma nova ocorrência foi registrada para a Guarda Universitaria.", Toast.LENGTH_LONG).show();
                        stopSelf();
                    }
                }
            } catch (JSONException e) {
                Toast.makeText(SensorServiceImp.this, "Não foi possível registrar a sua ocorrência. Tente novamente mais tarde.", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(SensorServiceImp.this, "Não foi possível registrar a sua ocorrência. Tente novamente mais tarde.", Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Builds {"registrarOcorrencia":{...}} from the user fields in DataModel, the fix and
         * campus given to the constructor, and the token from mDataAccess. Audio, image and
         * description are sent empty. Latitude and longitude go as strings, so -23.56 becomes
         * "-23.56".
         */
        private String jsonToString(DataModel dataModel, int natureza) throws JSONException {
            // Uses the 24-hour clock in the device's default time zone.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            JSONObject jsonObject = new JSONObject();

            JSONObject obj = new JSONObject();
            obj.put("numeroUspUsuario", mDataModel.getMyUSPNumber());
            obj.put("nomeUsuario", mDataModel.getMyName());
            obj.put("emailPrincipalUsuario", mDataModel.getMyUSPEmail());
            obj.put("numeroTelefoneFormatado", mDataModel.getMyPhoneNumber());
            obj.put("dataEmissao", format.format(new Date()));
            obj.put("audio", "");
            obj.put("imagem", "");
            obj.put("latitude", String.valueOf(location.getLatitude()));
            obj.put("longitude", String.valueOf(location.getLongitude()));
            obj.put("campusId", campus.getCampusId());
            obj.put("naturezaId", natureza);
            obj.put("textoDescricao", "");
            obj.put("origem", mDataModel.getOrigin());
            obj.put("token", mDataAccess.getToken());
            jsonObject.put("registrarOcorrencia", obj);
            return jsonObject.toString();
        }

    }

}
