/*
 * Shows a map of defibrillators around the campus closest to the user and highlights the nearest
 * one. Once the map is ready and location permission is granted, the user position comes from the
 * map's my-location layer or from a single location update. That position picks the closest
 * campus, which drives both a camera animation and an HTTPS POST run in an AsyncTask. The download
 * stores the parsed list in the shared DataModel, and mCameraParada lets the markers be drawn only
 * once both the animation and the download are done. The nearest marker is then given its own
 * icon, framed together with the user and bounced, and tapping its info window opens an external
 * maps app.
 */
package br.usp.campus_usp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that hosts the map fragment and serves as its OnMapReadyCallback; the request code
 * below links the permission request in inicializarMapaDesfibrilador to
 * onRequestPermissionsResult.
 */
public class MapDesfibriladorActivity extends AppCompatActivity implements OnMapReadyCallback {

    private static final String TAG = "MapDesfibriladorActivity";
    private static final boolean DEBUG = false;

    /**
     * Marker shown with the "nearest" icon; the info window adapter compares against this field
     * each time a window is built, so replacing it changes which marker gets the distance title.
     */
    private Marker mMaisProximoMarkerDesfibrilador;
    /**
     * Every marker added by showDesfibriladores; it is appended to and never cleared here, so each
     * call adds to the markers of earlier calls.
     */
    private final List<Marker> mListaMarkerDesfibriladores = new ArrayList<>();
    /**
     * Last list parsed from the service response, also handed to mDataModel, which is where
     * showDesfibriladores reads it from.
     */
    private List<Desfibrilador> mListaDesfibriladores;
    private MapDesfibriladorAsyncTask mMapDesfibriladorAsyncTask;
    private DataAccess mDataAccess;
    private DataModel mDataModel;
    private MapFragment mapFragment;
    private GoogleMap mGoogleMap;
    private CharSequence mDrawerTitle;
    /**
     * User position used for the nearest search, the camera framing and the info window distance;
     * it must be set before showDesfibriladores runs, since the framing arithmetic reads it
     * directly.
     */
    private LatLng mMyLocation;
    private CharSequence mTitle;
    private List<Occurrence> mOccurrenceList;

    private ProgressDialog mProgressDialog;
    /**
     * Campus closest to the user; its coordinates aim the camera and its id goes into the request
     * body.
     */
    private Campus mCampus;
    /** Set when the camera animation ends; a download finished after it draws the list itself. */
    private boolean mCameraParada;
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int SOLICITAR_PERMISSAO_MAPA_DE_DESFIBRILADOR = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyLog.i(TAG, "onCreate...");

        setContentView(R.layout.activity_map);
        // getMapAsync makes onMapReady the entry point for everything map-related; none of it runs
        // in onCreate itself.
        mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        mDataModel = DataModel.getInstance(this);

        mTitle = mDrawerTitle = getTitle();

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    /**
     * Flies the camera to the current campus over 3 seconds at zoom 14 with a 90 degree tilt; both
     * callers invoke it only after mCampus has been set to a non-null campus, which the camera
     * target needs.
     */
    private void doUpdateCamara() {

        if(this.mCampus!=null){
            MyLog.i("doUpdateCamera", "Nome: "+this.mCampus.getCampusName() +
                    " ID: "+this.mCampus.getCampusId()+
                    " Lat: "+this.mCampus.getLatitude()+
                    "Lng: "+this.mCampus.getLongitude());
        }

        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder()
                        .target(new LatLng
                                (this.mCampus.getLatitude(),
                                        this.mCampus.getLongitude()))
                        .zoom(14f)
                        .bearing(0f)
                        .tilt(90f)
                        .build());

        mGoogleMap.animateCamera(cameraUpdate, 3000, new GoogleMap.CancelableCallback() {
            @Override
            public void onCancel() {
                MyLog.i("Script", "CancelableCallback.onCancel()");
            }

            @Override
            public void onFinish() {
                MyLog.i("Script", "CancelableCallback.onFinish()");
                // Markers are drawn when the animation finishes, not when it is cancelled, if the
                // download has already stored the list in mDataModel; otherwise onPostExecute
                // draws them.
                mCameraParada = true;
                showDesfibriladores(mGoogleMap);
            }
        });
    }

    /**
     * Adds a marker for each defibrillator held in mDataModel, then finds the nearest one, redraws
     * it with the highlight icon, frames it and bounces it; it does nothing when the list or the
     * map is null.
     */
    private void showDesfibriladores(final GoogleMap googleMap) {

        mGoogleMap = googleMap;

        if(mDataModel.getListaDesfibriladores() != null && mGoogleMap != null){

            for (Desfibrilador desfibrilador : mDataModel.getListaDesfibriladores()){

                Marker marker = mGoogleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(desfibrilador.getLatitude(), desfibrilador.getLongitude()))
                        .title(desfibrilador.getTextoLocal())
                        .icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.desfibrilador_inativo)));

                mListaMarkerDesfibriladores.add(marker);

                MyLog.d(TAG, "Title: " + marker.getTitle() + " Lat: " + marker.getPosition().latitude +
                        " Lgnt: " + marker.getPosition().longitude);

            }

            /* Atualizar o mais proximo */
            double latitudeProximo, longitudeProximo;
            String titleProximo;

            // This returns null when the marker list is empty, because the lookup swallows the
            // index exception; there is nothing more to mark then.
            mMaisProximoMarkerDesfibrilador = desfibriladorMaisProximoMarker(mListaMarkerDesfibriladores, mMyLocation);
            if (mMaisProximoMarkerDesfibrilador == null) return;

            latitudeProximo = mMaisProximoMarkerDesfibrilador.getPosition().latitude;
            longitudeProximo = mMaisProximoMarkerDesfibrilador.getPosition().longitude;
            titleProximo = mMaisProximoMarkerDesfibrilador.getTitle();

            // The icon is fixed when a marker is added here, so the nearest marker is removed and
            // added again with desfibrilador_proximo; the new Marker replaces the field so the
            // adapter's equals check matches the highlighted one.
            mMaisProximoMarkerDesfibrilador.remove();

            mMaisProximoMarkerDesfibrilador = mGoogleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(latitudeProximo, longitudeProximo))
                    .title(titleProximo)
                    .icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.desfibrilador_proximo)));

            final Marker markerProx = mMaisProximoMarkerDesfibrilador;

            // The adapter captures mMyLocation now, so distances shown later use the position at
            // drawing time.
            mGoogleMap.setInfoWindowAdapter(new CustomWindowAdapter(mMyLocation));
            mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    MyLog.d(TAG, "onInfoWindowClick Desfibrilador clicked.");
                    // The geo URI centres on 0,0 and queries the marker's coordinates with a
                    // label, for example "geo:0,0?q=-23.56,-46.73(desfibrilador)"; setPackage
                    // limits it to Google Maps, and when resolveActivity finds no app the click
                    // does nothing.
                    Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + marker.getPosition().latitude + "," + marker.getPosition().longitude + "(desfibrilador)");
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    if (mapIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(mapIntent);
                    }
                }
            });

            // The bounds hold the marker and that point mirrored past the user, which puts the
            // user at the centre: a marker at latitude -23.56 and a user at -23.55 give distanciaX
            // 0.02 and a corner at -23.54, whose midpoint with -23.56 is -23.55; longitude works
            // the same way.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(markerProx.getPosition());

            double distanciaX = (mMyLocation.latitude-markerProx.getPosition().latitude)*2;
            double distanciaY = (mMyLocation.longitude-markerProx.getPosition().longitude)*2;

            LatLng bounder = new LatLng(markerProx.getPosition().latitude+distanciaX,
                    markerProx.getPosition().longitude+distanciaY);


            builder.include(bounder);

            // The 100 pixel padding keeps both corner points away from the screen edges;
            // moveCamera jumps to the framing without animating.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(),100);

            mGoogleMap.moveCamera(cu);

            // The highlighted marker is kept in the list as well, next to the removed marker it
            // replaced.
            mListaMarkerDesfibriladores.add(mMaisProximoMarkerDesfibrilador);

            // Bounces the highlighted marker to draw attention to it; the boolean result is
            // ignored.
            onMarkerClick(mMaisProximoMarkerDesfibrilador);

            // Hides the map toolbar that the map would otherwise show when a marker is tapped.
            mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
        }
    }

    /**
     * Builds info window contents from a single inflated layout reused for every marker;
     * getInfoWindow returns null so the default window frame is kept and getInfoContents fills it.
     */
    class CustomWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private final View mWindows;

        private final LatLng mUsuario;

        public CustomWindowAdapter(LatLng usuario) {
            mWindows = getLayoutInflater().inflate(R.layout.custom_info_window, null);
            mUsuario = usuario;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {

            TextView tvTitle = mWindows.findViewById(R.id.title_info_window);
            TextView tvSnippet = mWindows.findViewById(R.id.subtitle_info_window);

            if (marker.equals(mMaisProximoMarkerDesfibrilador)) {
                // Visibility is set in both branches because the view is shared; a title hidden
                // for one marker would otherwise stay hidden for the highlighted one. The distance
                // is in whole metres, so 123.6 shows as "124".
                tvTitle.setVisibility(View.VISIBLE);
                tvTitle.setText(String.format("O desfibrilador mais próximo está a %.0f metros",
                        SphericalUtil.computeDistanceBetween(mUsuario, marker.getPosition())));
                tvSnippet.setText(marker.getTitle());
            } else {
                tvTitle.setVisibility(View.GONE);
                tvSnippet.setText(marker.getTitle());
            }

            return mWindows;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The action bar's up button closes this screen instead of navigating to a parent
        // activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks SingleLocationProvider for one fix and, on success, does the same work as the granted
     * path of inicializarMapaDesfibrilador: it picks the campus, animates the camera and starts
     * the download when connected. A null fix or an empty campus list only shows a toast.
     */
    private void doSendData(Context c) {

        SingleLocationProvider.requestSingleUpdate(c,
                new SingleLocationProvider.LocationCallback() {

                    @Override
                    public void onNewLocationAvailable(
                            SingleLocationProvider.GPSCoordinates location) {

                        if (location != null) {

                            MyLog.d("SingleLocationProvider::onNewLocationAvailable",
                                    "my location is " + location.getLatitude() + "," + location.getLongitude());

                            mCampus = mDataModel.getCloserCampus(location);

                            // mMyLocation is set before doUpdateCamara, so the nearest-marker
                            // search after the animation has a user position.
                            mMyLocation = new LatLng(location.getLatitude(), location.getLongitude());

                            if (mCampus == null) {
                                Toast.makeText(getApplicationContext(), "Lista de campus vázia. Ative acesso a internet.",
                                        Toast.LENGTH_SHORT).show();
                            } else {

                                // The logged phone loses its parentheses and gains a leading 0, so
                                // "(11)1234-5678" is logged as "tel:0111234-5678".
                                MyLog.i(TAG, mCampus.getCampusName() +
                                        " Phone: tel:0" +
                                        mCampus.getCampusPhone().replace("(", "").replace(")", "")  +
                                        " IdCampus: " + mCampus.getCampusId());
                                doUpdateCamara();

                                // The camera moves even without a connection, but no download
                                // starts, so no markers appear.
                                if(DataAccess.isConnected(MapDesfibriladorActivity.this)){
                                    startMapTask();
                                }else{
                                    Toast.makeText(MapDesfibriladorActivity.this,
                                            "Sem conexão.", Toast.LENGTH_SHORT).show();
                                }

                            }


                        } else {
                            Toast.makeText(getApplicationContext(),
                                    "Não foi possível obter localização do usuário...", Toast.LENGTH_SHORT).show();
                        }

                    }
                });
    }

    /**
     * Downloads the defibrillator list for one campus. onPreExecute, on the UI thread, shows a
     * progress dialog that cannot be cancelled and reads the URL and the campus id; doInBackground
     * posts the JSON; onPostExecute hides the dialog, reports errors or a server message, and
     * otherwise parses and stores the list.
     */
    private class MapDesfibriladorAsyncTask extends AsyncTask<String, Void, String> {

        private static final String TAG = "MapDesfibriladorAsyncTask";
        private Context context;
        private String wsparams;
        /**
         * Campus id sent when mCampus is still null in onPreExecute.
         */
        private int campusId =1;

        private MapDesfibriladorAsyncTask(Context context){
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(MapDesfibriladorActivity.this);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setMessage("Carregando os dados...");
            mProgressDialog.setCancelable(false);

            if (!isFinishing())
                mProgressDialog.show();/* Show data loading alert*/

            // DataAccess supplies both the service URL here and the token that jsonToString later
            // reads on the background thread.
            mDataAccess = DataAccess.getInstance(MapDesfibriladorActivity.this);

            wsparams = mDataAccess.getBaseSecurityURLListaDesfibriladores();

            // The campus id is copied here on the UI thread, so doInBackground works with a fixed
            // value.
            if(mCampus!=null){
                this.campusId = mCampus.getCampusId();
            }

        }


        /**
         * Returns the whole body for a 200 response, an empty string for any other status, and
         * null if building the JSON or any network step throws; onPostExecute treats empty and
         * null alike as failure.
         */
        @Override
        protected String doInBackground(String... params) {

            HttpsURLConnection con = null;
            InputStream is = null;
            StringBuilder sb = new StringBuilder();
            String responseString = null;

            try {

                String jsonString = jsonToString(this.campusId);

                byte[] b = jsonString.getBytes();

                URL url = new URL(wsparams);

                con = (HttpsURLConnection) url.openConnection();
                // A read that stalls for 10 seconds or a connect that takes longer than 15 seconds
                // throws an IOException, which leads to a null result.
                con.setReadTimeout(10000 /* milliseconds */);
                con.setConnectTimeout(15000 /* milliseconds */);
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                // Content-Length is the byte length of b, which is exactly what is written below.
                con.setRequestProperty("Content-Length", String.valueOf(b.length));
                con.setRequestProperty("DEV-USP-MOBILE", "YOUR_DEV_USP_MOBILE_KEY");
                con.setDoOutput(true);

                // The body must be written before getResponseCode, because asking for the response
                // is what completes the request.
                OutputStream out = con.getOutputStream();

                out.write(b);

                if (con.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    is = con.getInputStream();
                    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                    String line;

                    // readLine drops the line breaks, so the body is joined into one line, which
                    // does not matter for JSON.
                    while(( line = rd.readLine()) != null) {
                        sb.append(line);
                    }
                }

                responseString = sb.toString();

                MyLog.i(TAG, responseString);

            } catch (JSONException je) {
                MyLog.e(TAG, "Erro ao criar json. ");
            } catch (UnknownHostException e) {
                MyLog.e(TAG, "Network is unreachable. ");
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // disconnect in finally releases the connection on every path, including the
                // exceptions that lead to a null result.
                if (con != null) con.disconnect();
            }

            return responseString;
        }

        /**
         * Checks run in order: an empty or null response shows a generic alert, a server
         * "mensagem" shows that text, and only otherwise is the body parsed and stored.
         */
        @Override
        protected void onPostExecute(final String serviceSRC) {
            super.onPostExecute(serviceSRC);

            MyLog.i(TAG, "::onPostExecute " + serviceSRC);
            boolean exibiuMensagem;
            try {

                // hide progress dialog
                if (mProgressDialog != null && !isFinishing())
                    mProgressDialog.dismiss();

                if (TextUtils.isEmpty(serviceSRC)) {
                    showAlertWithPositiveButton(
                            MapDesfibriladorActivity.this,
                            "Aviso",
                            "Não foi possível concluir sua solicitação. Tente novamente mais tarde.", false);
                    return;
                }

                exibiuMensagem = exibirMensagem(serviceSRC);

            } catch (IllegalArgumentException ex) {
                MyLog.i("SecurityTask!!!!!", ex.toString());
                return;
            } catch (Exception e) {
                MyLog.i("SecurityTask", e.toString());
                showAlertWithPositiveButton(
                        MapDesfibriladorActivity.this,
                        "Aviso",
                        "Não foi possível concluir sua solicitação. Tente novamente mais tarde.", false);
                return;
            }

            if (exibiuMensagem) return;

            mListaDesfibriladores = new DesfibriladorPostConverter().toPosts(serviceSRC);

            mDataModel.setListaDesfibriladores(mListaDesfibriladores);
            // If the camera is still moving, the list waits in mDataModel and the animation's
            // onFinish draws it.
            if (mCameraParada) showDesfibriladores(mGoogleMap);
        }

        /**
         * Returns true and shows an alert only when the response holds a listarDesfibriladores
         * object with a non-empty mensagem; a body that is not JSON, or lacks that object, throws
         * a JSONException that is caught here, so it returns false and the caller goes on to parse
         * the list.
         */
        private boolean exibirMensagem(String serviceSRC) {

            JSONObject json = null;
            try {
                json = new JSONObject(serviceSRC);

                JSONObject listarDesfibriladores = json.getJSONObject("listarDesfibriladores");
                String jsonMensagem = listarDesfibriladores.optString("mensagem", "");

                if (!jsonMensagem.equals("")) {
                    showAlertWithPositiveButton(
                            MapDesfibriladorActivity.this,
                            "Aviso",
                            jsonMensagem, false);
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }


        /**
         * With campusId 3 this produces {"listarDesfibriladores":{"token":<token>,"campusId":3}}.
         */
        private String jsonToString(int campusId) throws JSONException{

            JSONObject json = new JSONObject();
            JSONObject object = new JSONObject();
            object.put("token", mDataAccess.getToken());
            object.put("campusId", campusId);
            json.put("listarDesfibriladores", object);

            MyLog.i("MapAsyncTask", "request json campusId: " + campusId);

            return json.toString();
        }
    }

    /**
     * Starts a download unless one is already running; a pending or finished task is replaced by a
     * new one, since an AsyncTask can execute only once.
     */
    public void startMapTask() {
        if (mMapDesfibriladorAsyncTask == null || mMapDesfibriladorAsyncTask.getStatus() != AsyncTask.Status.RUNNING) {
            mMapDesfibriladorAsyncTask = new MapDesfibriladorAsyncTask(getApplicationContext());
            mMapDesfibriladorAsyncTask.execute();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is stored before inicializarMapaDesfibrilador, which reads it straight away.
        mGoogleMap = googleMap;
        inicializarMapaDesfibrilador();
    }

    /**
     * Alerta generico com um botão de aceitar
     */
    private void showAlertWithPositiveButton(Context context, String title, String message, final boolean finish){

        // Back presses cannot close the dialog, only OK can. With finish true, OK also clears the
        // attached file in the shared DataModel and closes the activity; every call in this class
        // passes false.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

                if(finish) {
                    mDataModel = DataModel.getInstance(MapDesfibriladorActivity.this);
                    mDataModel.clearAttachedFile();
                    finish();
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Cria uma animação para mover o marcador na hora do click.
     */
    public boolean onMarkerClick(final Marker marker) {

        // Moves the marker to a point 100 screen pixels above its spot and lets it drop back with
        // a bounce over 3 seconds; the Handler is created on the UI thread, so every frame runs
        // there and may move the marker.
        final Handler handler = new Handler();
        final long startTime = SystemClock.uptimeMillis();
        final Projection proj = mGoogleMap.getProjection();
        final LatLng markerLatLng = marker.getPosition();
        Point startPoint = proj.toScreenLocation(markerLatLng);
        // A negative y offset moves the point up, since screen y grows downward.
        startPoint.offset(0, -100);
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 3000;
        final Interpolator interpolator = new BounceInterpolator();
        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - startTime;
                // Each frame t is the bounce curve at elapsed/3000, and the position blends the
                // two points, so t 0 is the raised point and t 1 the real spot; at 1500 ms the
                // curve is read at 0.5.
                float t = interpolator.getInterpolation((float) elapsed
                        / duration);
                double lng = t * markerLatLng.longitude + (1 - t)
                        * startLatLng.longitude;
                double lat = t * markerLatLng.latitude + (1 - t)
                        * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));
                // Frames stop being posted once t is no longer below 1.
                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                }
            }
        });
        // Returns true as a marker click listener does when it handles the event; the caller here
        // ignores the result.
        return true;
    }

    /**
     * Desfibrilador mais proximo do usuario.
     */
    private Marker desfibriladorMaisProximoMarker(final List<Marker> markers, final LatLng usuario){

        Marker marker = null;

        try {

            // Starts from the first marker and switches only on a strictly smaller distance, so on
            // a tie the earlier marker wins: distances 300, 120 and 120 select the second marker.
            // Measuring index 0 again in the loop changes nothing.
            double menorDistancia = distanciaEntreDesfibriladorEUsuario(markers.get(0), usuario);

            marker = markers.get(0);

            for (int i = 0; i < markers.size(); i++) {

                double distancia = distanciaEntreDesfibriladorEUsuario(markers.get(i), usuario);

                if (distancia < menorDistancia) {
                    menorDistancia = distancia;
                    marker = markers.get(i);
                }

            }

        }catch (Exception e){
        }

        return marker;
    }

    /**
     * Distancia em metros entre desfibrilador e usuario.
     */
    private double distanciaEntreDesfibriladorEUsuario(Marker m, LatLng usuario){
        // SphericalUtil measures the distance over the earth's sphere and returns metres, the unit
        // the info window shows.
        return SphericalUtil.computeDistanceBetween(m.getPosition(), usuario);
    }

    /***
     * Verifica se aplicação tem permissão para usar a localizacao.
     */
    private void inicializarMapaDesfibrilador(){
        // Runs when the map is ready and again after the permission is granted. With the
        // permission it turns on the my-location layer and uses that layer's fix if one is already
        // known; when none is known yet, doSendData requests a single update instead.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mGoogleMap.setMyLocationEnabled(true);

            if (mGoogleMap.getMyLocation() != null) {
                mCampus = mDataModel.getCloserCampus(mGoogleMap.getMyLocation());

                // As in doSendData: the user position for the nearest-marker search, and with a
                // campus the camera and the download.
                mMyLocation = new LatLng(mGoogleMap.getMyLocation().getLatitude(), mGoogleMap.getMyLocation().getLongitude());
                if (mCampus != null) {
                    doUpdateCamara();
                    // Without a connection the camera still moves, but unlike doSendData no toast
                    // is shown.
                    if (DataAccess.isConnected(this)) startMapTask();
                }
            } else {
                doSendData(MapDesfibriladorActivity.this);
            }

        } else {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                alertaDialogMapaDeDesfibrilador();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        SOLICITAR_PERMISSAO_MAPA_DE_DESFIBRILADOR);
            }
        }
    }

    /**
     * Explains why location is needed; OK requests the permission, while Cancela only closes the
     * dialog and the map is left without markers.
     */
    private void alertaDialogMapaDeDesfibrilador() {
        new AlertDialog.Builder(this)
                .setTitle("Visualização Mapa")
                .setMessage("App Campus USP precisa de autorização " +
                        "para obter a localização do usuário " +
                        "para apresentar o campi mais próximo.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(MapDesfibriladorActivity.this,
                                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                SOLICITAR_PERMISSAO_MAPA_DE_DESFIBRILADOR);
                    }
                })
                .setNegativeButton("Cancela", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                })
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The map is set up only when no result is PERMISSION_DENIED; empty arrays, as when the
        // request is interrupted, leave permitido true and rerun the setup, which checks the
        // permission again itself.
        boolean permitido = true;
        switch (requestCode) {
            case SOLICITAR_PERMISSAO_MAPA_DE_DESFIBRILADOR: {
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        permitido = false;
                    }
                }

                if (permitido) {
                    inicializarMapaDesfibrilador();
                }
                return;
            }

            default:
                // Any other request code is passed on to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
