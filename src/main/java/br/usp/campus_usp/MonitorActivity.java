/*
 * Screen that arms a timed, shake-triggered emergency report. The seek bar picks a duration, and
 * the button starts a CountDownTimer showing hh:mm:ss while setting the monitoring flag in the
 * shared DataModel, or cancels it. The button's label is the toggle state: code checks it for
 * "Começar". While the screen is resumed the accelerometer listener is registered, and a shake
 * while the flag is on vibrates and calls doSendData. doSendData gets one location fix, maps it to
 * a campus and starts an EmergencyTask, which POSTs a JSON occurrence to the URL from DataAccess
 * and shows the server's status.
 */
package br.usp.campus_usp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class MonitorActivity extends Activity implements
		SeekBar.OnSeekBarChangeListener {

	private static final String TAG = "MonitorActivity";

	private SeekBar mSeekBar;
	/**
	 * Added to the seek bar progress so that progress 0 means one minute.
	 */
	private int mMinValues = 1;
	private TextView mShowTimeToMonitor;
	private ShakeEventListener mSensorListener;
	private SensorManager mSensorManager;
	private TextView text1;
	private TextView mDisplayCountDownTimer;
	private CountDownTimer countDownTimer;
	private DataModel mDataModel;
	private EmergencyTask mEmergencyTask;
	private DataAccess mDataAccess;


	private static final String FORMAT = "%02d:%02d:%02d";

	private int seconds, minutes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_monitor);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

		// ShakeEventListener
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mSensorListener = new ShakeEventListener();

		mSensorListener
				.setOnShakeListener(new ShakeEventListener.OnShakeListener() {

					public void onShake() {

						// The flag is read on every shake, so shakes do nothing unless a countdown
						// was started here.
						mDataModel = DataModel.getInstance(MonitorActivity.this);

						if(mDataModel.isMonitoring()) {

							Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

							// Vibration for 400 ms is the only feedback before the location
							// request starts.
							v.vibrate(400);

							MonitorActivity.this.doSendData(MonitorActivity.this);

						}

					}

				});

		// monitor time seek bar
		mSeekBar = findViewById(R.id.seek_bar_id);
		mSeekBar.setOnSeekBarChangeListener(this);

		mShowTimeToMonitor = findViewById(R.id.show_time_to_monitor_text_id);

		mDisplayCountDownTimer = findViewById(R.id.countdown_monitoring_id);

		setNoTime();

		Button button = findViewById(R.id.start_monitor);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v instanceof Button) {
					Button button = (Button) v;
					String textButton = button.getText().toString();
					// The label is the state: any label containing "Começar" means idle, so
					// renamed labels must keep that word or the toggle inverts.
					if (textButton.contains("Começar")) {
						
						if(countDownTimer != null) {
							
							countDownTimer = null;
							
						}
						
						// Seek bar progress plus mMinValues in minutes, turned into milliseconds and
						// ticking each second; progress 4 gives 300000 ms.
						countDownTimer = new CountDownTimer((mSeekBar.getProgress() + mMinValues)*60*1000, 1000) {
							// Hours, then minutes within the hour, then seconds within the minute;
							// 3723000 ms shows "01:02:03" and 300000 ms shows "00:05:00".
							public void onTick(long millisUntilFinished) {
								
								// used for format hh:mm:ss
								mDisplayCountDownTimer.setText(""
										+ String.format(
												FORMAT,
												TimeUnit.MILLISECONDS
														.toHours(millisUntilFinished),
												TimeUnit.MILLISECONDS
														.toMinutes(millisUntilFinished)
														- TimeUnit.HOURS
																.toMinutes(TimeUnit.MILLISECONDS
																		.toHours(millisUntilFinished)),
												TimeUnit.MILLISECONDS
														.toSeconds(millisUntilFinished)
														- TimeUnit.MINUTES
																.toSeconds(TimeUnit.MILLISECONDS
																		.toMinutes(millisUntilFinished))));

							}

							// The armed period is over: shakes stop filing reports and the button starts again.
							public void onFinish() {
								mDisplayCountDownTimer.setText("done!");
								DataModel.getInstance(MonitorActivity.this).setMonitoring(false);
								button.setText("Começar Monitoramento");
							}

						};
						countDownTimer.start();

						mDataModel = DataModel.getInstance(MonitorActivity.this);

						// Turning the flag on is what lets onShake send reports.
						mDataModel.setMonitoring(true);
						// The bar's progress, which MonitorActivity2 restores with setProgress.
						mDataModel.setCountdownInterval(mSeekBar.getProgress());

						// The new label makes the next click take the stop branch.
						button.setText("Parar monitoramento");
					} else {

						countDownTimer.cancel();

						if (countDownTimer != null) {
							countDownTimer.cancel();
						}
						
						// The display returns to "--:--:--" instead of freezing at the cancelled
						// value.
						setNoTime();
						
						mDataModel = DataModel.getInstance(MonitorActivity.this);

						mDataModel.setMonitoring(false);

						button.setText("Começar Monitoramento");
					}

				}
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_monitor, menu);

		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		// The action bar's home item closes this screen.
		if (id == android.R.id.home) {

			this.finish();

			return true;

		}

		return super.onOptionsItemSelected(item);

	}

	/**
	 * Writes a millisecond value to the countdown view with the same hh:mm:ss breakdown as onTick.
	 */
	private void setInitialCountDownTimer(long millisUntilFinished) {
		
		mDisplayCountDownTimer.setText(""
				+ String.format(
						FORMAT,
						TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
						TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)
								- TimeUnit.HOURS
										.toMinutes(TimeUnit.MILLISECONDS
												.toHours(millisUntilFinished)),
						TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
								- TimeUnit.MINUTES
										.toSeconds(TimeUnit.MILLISECONDS
												.toMinutes(millisUntilFinished))));

	}
	
	private void setNoTime() {
		
		mDisplayCountDownTimer.setText("--:--:--");
		
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

		// The int addition runs before the string concatenation, so progress 9 shows "10 minutos".
		mShowTimeToMonitor.setText(progress + mMinValues + " minutos");

		setNoTime();
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

		
		// Cancelling stops both ticks and onFinish; the display is then cleared by
		// onProgressChanged as the bar moves.
		if (countDownTimer != null) {

			 countDownTimer.cancel();
			
		}

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

		

	}

	@Override
	protected void onResume() {

		// Paired with unregisterListener in onPause, so shakes are only heard while this screen is
		// in the foreground.
		super.onResume();

		// add listener.
		mSensorManager.registerListener(mSensorListener, mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);

		// The flag lives in the shared DataModel, so on resume it is reset from this screen's
		// button label.
		mDataModel = DataModel.getInstance(MonitorActivity.this);

		Button button = findViewById(R.id.start_monitor);

		String textButton = button.getText().toString();

		if (textButton.contains("Começar")) {

			mDataModel.setMonitoring(false);

		} else {

			mDataModel.setMonitoring(true);

		}

	}

	@Override
	protected void onPause() {

		// remove listener.
		mSensorManager.unregisterListener(mSensorListener);

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Monitoring ends with the screen, so its countdown cannot clear a later alert's flag and
		// MonitorActivity2 does not read this screen's flag as an alert.
		if (countDownTimer != null) {
			countDownTimer.cancel();
			DataModel.getInstance(this).setMonitoring(false);
		}
		super.onDestroy();
	}

	/**
	 * The dialog cannot be dismissed by back or an outside tap, only by OK, which finishes the
	 * screen when finishActivity is true.
	 */
	private void showAlertWithPositiveButton(Context context, String title,
			String message, final boolean finishActivity) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setCancelable(false);
		alertDialog.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						if (finishActivity) {
							MonitorActivity.this.finish();
						}
					}
				});
		AlertDialog alert = alertDialog.create();
		alert.show();
	}

	private void startEmergencyTask(Campus campus, SingleLocationProvider.GPSCoordinates location,
			int naturezaId) {
		// An AsyncTask runs only once, so a new one is built each time, but only when none is
		// running; shakes during a request are dropped.
		if (mEmergencyTask == null
				|| mEmergencyTask.getStatus() != AsyncTask.Status.RUNNING) {
			mEmergencyTask = new EmergencyTask(getApplicationContext(), campus,
					location, naturezaId);
			mEmergencyTask.execute();
		}
	}

	/**
	 * Runs the HTTPS POST off the UI thread and shows the outcome on it; the request body comes
	 * from jsonToString.
	 */
	private class EmergencyTask extends AsyncTask<String, Void, String> {

		private Context wscontext;
		private String wsparams;
		private Campus campus;
		private SingleLocationProvider.GPSCoordinates location;
		private int naturezaId;
		private String pathFileAudio, pathFileImage;
		private String myPhone;

		private EmergencyTask(Context wscontext, Campus campus,
				SingleLocationProvider.GPSCoordinates location, int naturezaId) {
			this.wscontext = wscontext;
			this.campus = campus;
			this.location = location;
			this.naturezaId = naturezaId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mDataAccess = DataAccess.getInstance(MonitorActivity.this);
			// The endpoint URL is read on the UI thread before doInBackground uses it.
			wsparams = mDataAccess.getBaseSecurityURLString();

		}

		@Override
		protected String doInBackground(String... texto) {

			StringBuilder sb = new StringBuilder();
			BufferedReader br = null;
			HttpsURLConnection conn = null;

			try {
				// The body is built from the activity's mDataModel, which onShake and doSendData
				// have just set.
				String inputStr = jsonToString(mDataModel, naturezaId);
				byte[] postData = inputStr.getBytes();

				URL url = new URL(wsparams);
				conn = (HttpsURLConnection) url
						.openConnection();
				// Read timeout of 10 s and connect timeout of 15 s; exceeding either raises an
				// IOException and the task returns null.
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(15000);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type",
						"application/json;charset=utf-8");
				conn.setRequestProperty("Content-Length",
						String.valueOf(postData.length));
				conn.setRequestProperty("DEV-USP-MOBILE",
						"YOUR_DEV_USP_MOBILE_KEY");
				conn.setDoOutput(true);
				conn.getOutputStream().write(postData);

				int httpCode = conn.getResponseCode();
				InputStream is = null;
				// The body is read only on HTTP 200; any other code returns an empty string, which
				// onPostExecute treats like null.
				if (httpCode == HttpsURLConnection.HTTP_OK) {
					is = conn.getInputStream();
					br = new BufferedReader(new InputStreamReader(is));
					String line = null;
					while ((line = br.readLine()) != null) {
						sb.append(line);
					}
				}
				MyLog.i("EmergencyTask", sb.toString());
				return sb.toString();
			} catch (JSONException ex) {
				MyLog.e("EmergencyTask", "Erro ao criar json. ");
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The finally block runs on success and on every caught exception, so the
				// connection is released either way.
				if (conn != null) conn.disconnect();
			}
			return null;

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			try {

				// TextUtils.isEmpty covers both the null from a failure and the empty string from
				// a non-200 reply.
				if (TextUtils.isEmpty(result)) {
					showAlertWithPositiveButton(MonitorActivity.this, "Aviso",
							"Não foi possível concluir sua solicitação. Tente novamente mais tarde.",
							false);
				} else {
					// The reply must be {"registrarOcorrencia": {"status", "mensagem"}}; a missing
					// key throws JSONException and shows the generic alert.
					JSONObject jResult = new JSONObject(result);
					String status = jResult.getJSONObject("registrarOcorrencia")
							.getString("status");
					String mensagem = jResult.getJSONObject("registrarOcorrencia")
							.getString("mensagem");

					// Only the exact status "Erro" shows the server's message; any other status
					// counts as success.
					if (status.equals("Erro")) {
						showAlertWithPositiveButton(MonitorActivity.this,
								"Aviso", mensagem, false);
					} else {
						Toast.makeText(MonitorActivity.this,
								"Uma nova ocorrência foi registrada para a Guarda Universitaria.",
								Toast.LENGTH_LONG).show();
					}
				}

			} catch (JSONException e) {
				MyLog.i("SecurityTask", e.toString());
				showAlertWithPositiveButton(
						MonitorActivity.this,
						"Aviso",
						"Não foi possível concluir sua solicitação. Tente novamente mais tarde.",
						false);
			} catch (Exception e) {
				MyLog.i("SecurityTask", e.toString());
				showAlertWithPositiveButton(
						MonitorActivity.this,
						"Aviso",
						"Não foi possível concluir sua solicitação. Tente novamente mais tarde.",
						false);
			}
		}

		/**
		 * Audio, image and description are sent empty, coordinates as strings, and the issue time
		 * in the device's local time as yyyy-MM-dd HH:mm:ss.
		 */
		private String jsonToString(DataModel dataModel, int naturezaId)
				throws JSONException {
			DateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			JSONObject jRequest = new JSONObject();
			JSONObject jParams = new JSONObject();
			jParams.put("numeroUspUsuario", mDataModel.getMyUSPNumber());
			jParams.put("nomeUsuario", mDataModel.getMyName());
			jParams.put("emailPrincipalUsuario", mDataModel.getMyUSPEmail());
			jParams.put("numeroTelefoneFormatado",
					mDataModel.getMyPhoneNumber());
			jParams.put("dataEmissao", dateFormat.format(new Date()));
			jParams.put("audio", "");
			jParams.put("imagem", "");
			jParams.put("latitude", String.valueOf(location.getLatitude()));
			jParams.put("longitude", String.valueOf(location.getLongitude()));
			jParams.put("campusId", campus.getCampusId());
			jParams.put("naturezaId", naturezaId);
			jParams.put("textoDescricao", "");
			jParams.put("origem", mDataModel.getOrigin());
			jParams.put("token", mDataAccess.getToken());
			jRequest.put("registrarOcorrencia", jParams);
			MyLog.i("EmergencyTask", "request: " + jRequest.toString());
			return jRequest.toString();
		}
	}


	/**
	 * Called from onShake; the callback works in three cases: no fix, a fix outside any campus, or
	 * a campus found, which starts the task with a fixed naturezaId of 10.
	 */
	public void doSendData(final Context context) {


		SingleLocationProvider.requestSingleUpdate(context,
				new SingleLocationProvider.LocationCallback() {
					@Override
					public void onNewLocationAvailable(
							SingleLocationProvider.GPSCoordinates location) {

						mDataModel = DataModel.getInstance(MonitorActivity.this);

						if(location != null) {

						MyLog.d("SingleLocationProvider::onNewLocationAvailable",
								"my location is " + location.getLatitude() + "," + location.getLongitude());

							// A null campus means the fix is outside every campus DataModel knows
							// for registration.
							Campus campus = mDataModel.getCampusToRegistration(location);

							if(campus == null) {
								Toast.makeText(getApplicationContext(), "Esta fora da área do serviço de segurança..", Toast.LENGTH_SHORT).show();
							} else {

								int naturezaId = 10;

								startEmergencyTask(campus, location, naturezaId);

								// Logs the campus phone with its parentheses removed and "tel:0"
								// in front.
								MyLog.i(TAG, campus.getCampusName() + " " + "Phone: tel:0" + campus.getCampusPhone().replace("(", "").replace(")", ""));
							}

						} else {
							Toast.makeText(getApplicationContext(), "Não foi possivel obter localização do usuário...", Toast.LENGTH_SHORT).show();
						}

					}

				});

    }




}
