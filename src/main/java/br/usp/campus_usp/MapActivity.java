/*
 * Shows security occurrences near the user's closest campus on a Google map, with a side drawer
 * whose checkboxes pick occurrence kinds and whose radio buttons pick a time window. The filter
 * choices live in two static boolean arrays: onCreate fills them from shared preferences, the
 * drawer adapters change them on tap, the request builder reads them, and onStop writes them back.
 * Once the map is ready, location permission and a location fix pick the nearest campus, move the
 * camera there and start MapAsyncTask, which POSTs the filters as JSON and turns the reply into
 * clustered markers. Closing the drawer clears the map and runs the same fetch again with the
 * current filters. The loaded occurrence list is saved in the instance state so that a recreated
 * activity can redraw it without a new request.
 */
package br.usp.campus_usp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map work starts in onMapReady, after getMapAsync in onCreate delivers the map; until then
 * mGoogleMap is null.
 */
public class MapActivity extends AppCompatActivity implements OnMapReadyCallback {
    private static final String TAG = "MapActivity";
	private double kCuasoLatitude = -23.56265, kCuasoLongitude = -46.727943;
    private static final boolean DEBUG = false;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; any
     * other code goes to the superclass.
     */
    private static final int SOLICITAR_PERMISSAO_MAPA_DE_OCORRENCIA = 0x01;
    private static final String PREF_USER_MAP_DRAWER = "navigation_drawer_map";


    private GoogleMap mGoogleMap;
    /**
     * Both titles start as the activity title in onCreate, so the drawer callbacks that swap them
     * set the same text.
     */
    private CharSequence mTitle;
    private CharSequence mDrawerTitle;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * The whole drawer list, which TypePeriodArrayAdapter asks to redraw.
     */
    private SeparatedListAdapter mSeparatedListAdapter;
    private ListView mDrawerList;
    /**
     * Holds the last fetch started; startMapTask checks its status so that only one request runs
     * at a time.
     */
    private MapAsyncTask mMapAsyncTask;
    private DataModel mDataModel;
    /**
     * Set in MapAsyncTask.onPreExecute and read by jsonToString for the token, so it is only valid
     * once a task has started.
     */
    private DataAccess mDataAccess;
    private MapFragment mapFragment;
    /**
     * True on a fresh start until a connection is seen in onCreate. It is saved and restored
     * through the bundle, and onMapReady redraws the restored list only when it is false.
     */
    private boolean mIsFirstTime;
    private static final String IS_FIRST_TIME = "isFistTime";
    private static final String OCCURRENCES = "ocurrents";
    /**
     * Drawer labels for occurrence kinds; index i here matches OPTIONS_OCCOR[i] and the i-th entry
     * of the naturezaId array sent to the server.
     */
    private static final String[] mOccor = { "Animais no Campus", "Atividade suspeita",
            "Emergência médica", "Incêndio", "Roubo/ Furto",
            "Sequestro", "Trânsito", "Vandalismo", "Violência contra mulheres"};

    /**
     * Period labels; indexes 0, 1 and 2 become 7, 30 and 90 days in jsonToString through
     * OPTIONS_PERIOD.
     */
    private static final String[] mPeriod = { "Última semana", "Último mês",
            "Último trimestre"};

    /**
     * Static, so these filter flags are shared by every instance and outlive a recreated activity
     * within one process. onCreate overwrites them from preferences and onStop stores them back.
     * For the periods, the radio handler leaves exactly one entry true after each tap.
     */
    private static final boolean [] OPTIONS_OCCOR ={true,true,true,true,true,true,true,true,true};
    private static final boolean [] OPTIONS_PERIOD ={false,true,false};
    private TypeOccor[] mTypeOccors;
    private TypePeriod[] mTypePeriods;
    private ArrayList<TypeOccor> mTypeOccorArrayList;
	private ArrayList<TypePeriod> mTypePeriodArrayList;
    private TypeOccorArrayAdapter mTypeOccorArrayAdapter;
	private TypePeriodArrayAdapter mTypePeriodArrayAdapter;
    /**
     * Occurrences from the last parsed reply; replaced in onPostExecute and written to the
     * instance state as a Serializable.
     */
    private List<Occurrence> mListOccurrence = new ArrayList<Occurrence>();
    /**
     * Created in onPreExecute and dismissed in onPostExecute of the same task.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Created on the first draw and reused afterwards, so later draws replace its items instead of
     * putting a second manager on the map.
     */
    private ClusterManager<MyItem> mClusterManager;
    /**
     * Campus nearest the user's location; its id is sent in the request, and while it is null the
     * task keeps its default id of 1.
     */
    private Campus mCampus;

    private static final String ITEM_TITLE = "title";
    private static final String ITEM_CAPTION = "caption";

    CameraPosition mCameraPosition = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.i(TAG, "onCreate...");
        setContentView(R.layout.activity_map);
        // A bundle exists only after recreation; the restored list is drawn later, in onMapReady,
        // once the map exists.
        if(null != savedInstanceState){
            mIsFirstTime    = savedInstanceState.getBoolean(IS_FIRST_TIME);
            mListOccurrence = (ArrayList<Occurrence>) savedInstanceState.getSerializable(OCCURRENCES);
        }else{
            mIsFirstTime = true;
        }

        mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);
        // Asynchronous: onMapReady runs later, so nothing below may touch mGoogleMap.
        mapFragment.getMapAsync(this);

        mDataModel= DataModel.getInstance(this);

        mSeparatedListAdapter = new SeparatedListAdapter(this);

        // Lê as opções de filtro salvas nas preferências.
        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this);

        // These keys must match the ones written in onStop, in the same index order as mOccor;
        // missing keys turn every kind on.
        OPTIONS_OCCOR[0]  = preferences.getBoolean("animais_campus", true); //default true
        OPTIONS_OCCOR[1]  = preferences.getBoolean("atividade_suspeita", true); //default true
        OPTIONS_OCCOR[2]  = preferences.getBoolean("emergencia_medica", true); //default true
        OPTIONS_OCCOR[3]  = preferences.getBoolean("incendio", true); //default true
        OPTIONS_OCCOR[4]  = preferences.getBoolean("roubo_furto", true); //default true
        OPTIONS_OCCOR[5]  = preferences.getBoolean("sequestro", true); //default true
        OPTIONS_OCCOR[6]  = preferences.getBoolean("transito", true); //default true
        OPTIONS_OCCOR[7]  = preferences.getBoolean("vandalismo", true); //default true
        OPTIONS_OCCOR[8]  = preferences.getBoolean("violencia_mulheres", true); //default true

        // With no saved choice only the month is selected, which is also the 30-day fallback in
        // jsonToString.
        OPTIONS_PERIOD[0]  = preferences.getBoolean("uma_semana", false); //default false
        OPTIONS_PERIOD[1]  = preferences.getBoolean("ultimo_mes", true); //default true
        OPTIONS_PERIOD[2]  = preferences.getBoolean("ultimo_trimestre", false); //default false

        // Each row model starts from the flag at the same index, so the checkboxes show the stored
        // filter.
        mTypeOccors= new TypeOccor[]{
                new TypeOccor(mOccor[0],OPTIONS_OCCOR[0]),
                new TypeOccor(mOccor[1],OPTIONS_OCCOR[1]),
                new TypeOccor(mOccor[2],OPTIONS_OCCOR[2]),
                new TypeOccor(mOccor[3],OPTIONS_OCCOR[3]),
                new TypeOccor(mOccor[4],OPTIONS_OCCOR[4]),
                new TypeOccor(mOccor[5],OPTIONS_OCCOR[5]),
                new TypeOccor(mOccor[6],OPTIONS_OCCOR[6]),
                new TypeOccor(mOccor[7],OPTIONS_OCCOR[7]),
                new TypeOccor(mOccor[8],OPTIONS_OCCOR[8])};

        mTypeOccorArrayList = new ArrayList<TypeOccor>();
        mTypeOccorArrayList.addAll( Arrays.asList(mTypeOccors) );
        mTypeOccorArrayAdapter = new TypeOccorArrayAdapter(this, mTypeOccorArrayList);

        mTypePeriods= new TypePeriod[]{
                new TypePeriod(mPeriod[0],OPTIONS_PERIOD[0]),
                new TypePeriod(mPeriod[1],OPTIONS_PERIOD[1]),
                new TypePeriod(mPeriod[2],OPTIONS_PERIOD[2])
        };

        mTypePeriodArrayList = new ArrayList<TypePeriod>();
        mTypePeriodArrayList.addAll( Arrays.asList(mTypePeriods) );
        mTypePeriodArrayAdapter = new TypePeriodArrayAdapter(this, mTypePeriodArrayList);


        // Occurrence kinds are listed first and periods second, each under its own header.
        mSeparatedListAdapter.addSection("TIPO DE OCORRÊNCIA", mTypeOccorArrayAdapter);
        mSeparatedListAdapter.addSection("PERÍODO",mTypePeriodArrayAdapter);
        mDrawerTitle = mTitle = getTitle();

        mDrawerLayout = findViewById(R.id.drawer_layout);

        mDrawerList = findViewById(R.id.left_drawer);
        mDrawerList.setAdapter(mSeparatedListAdapter);


        getSupportActionBar().setHomeButtonEnabled(true);
        // Besides tracking drawer movement, the toggle's overrides below refresh the map when the
        // drawer closes, which is how new filter choices take effect.
        mDrawerToggle = new ActionBarDrawerToggle(MapActivity.this, mDrawerLayout,
                R.string.drawer_open, /*
                                * "open drawer"
                                * description
                                */
                R.string.drawer_close /* "close drawer" description */
        ) {

            /**
             * Called when a drawer has settled in a completely closed state.
             */
            @Override
            public void onDrawerClosed(View view) {
                getSupportActionBar().setTitle(mTitle);
                invalidateOptionsMenu(); // creates call to
                // onPrepareOptionsMenu()
                if(DataAccess.isConnected(MapActivity.this)){
                // Markers are wiped only when a refetch follows, so without a connection the
                // previous markers stay and a toast is shown.
                mGoogleMap.clear();
                startMapTask();
                }else{
                    Toast.makeText(MapActivity.this, "Sem conexão",Toast.LENGTH_SHORT).show();
                }
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                getSupportActionBar().setTitle(mDrawerTitle);
                invalidateOptionsMenu(); // creates call to
                // onPrepareOptionsMenu()
            }

            @Override
            public boolean onOptionsItemSelected(MenuItem item) {
                MyLog.d("Drawer", "Abrir e Fechar");
                // Handles the right-side menu item the same way as the activity's handler, but
                // returns false in both cases.
                if(null != item)
                    if (item.getItemId() == R.id.drawer_right_side_menu) {
                        if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                            mDrawerLayout.closeDrawer(Gravity.RIGHT);
                        } else {
                            mDrawerLayout.openDrawer(Gravity.RIGHT);
                        }
                    }
                return false;
            }
        };

        // Toolbar navigation taps toggle the start-side drawer here, because the toggle's own
        // drawer indicator is turned off at the end of onCreate.
        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mDrawerLayout.isDrawerVisible(Gravity.START)){
                    mDrawerLayout.closeDrawer(Gravity.START);

                }else{
                    mDrawerLayout.openDrawer(Gravity.START);
                }
            }
        });
        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Inicia sincronização do drawer
        mDrawerToggle.syncState();
        // mIsFirstTime turns false only when a connection is available at this point. Otherwise it
        // stays true, and onMapReady will not redraw a restored list.
        if (mIsFirstTime) {
            if (DataAccess.isConnected(this)) {
                mIsFirstTime = false;
            }else {
                Toast.makeText(this, "Sem conexão",Toast.LENGTH_SHORT).show();
            }

        }
        // Hides the drawer icon; the navigation click listener set above then handles toolbar
        // taps.
        mDrawerToggle.setDrawerIndicatorEnabled(false);
    }
    
    private void inicializarMapaDeOcorrencia() {
		// With permission granted, the map's own location is used if it already has one. Otherwise
		// a single fix is requested through doSendData. Either way a campus found starts the fetch.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
			// Turning on the location layer needs the permission that was just checked.
			mGoogleMap.setMyLocationEnabled(true);
	    	if(null != mGoogleMap.getMyLocation()){
				// When no campus is found on this path nothing else happens, while doSendData
				// shows a toast in the same case.
				mCampus = mDataModel.getCloserCampus(mGoogleMap.getMyLocation());
				if (mCampus != null) {
					doUpdateCamara();
					if (DataAccess.isConnected(this)) startMapTask();
				}
			}else {
				doSendData(this);
			}
        } else {
			// Without permission, a rationale dialog is shown when the system says one is due, and
			// otherwise the system prompt appears directly; both routes end in
			// onRequestPermissionsResult.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
				alertaDialogMapaDeOcorrencia();
			} else 
				ActivityCompat.requestPermissions(MapActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, SOLICITAR_PERMISSAO_MAPA_DE_OCORRENCIA);
		}
    }
    
    /**
     * Only the OK button asks for the permission again. Cancela just closes the dialog, which
     * leaves the map without a campus or data.
     */
    private void alertaDialogMapaDeOcorrencia() {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle("Visualização Mapa")
				.setMessage("App Campus USP precisa de autorização para obter a localização do usuário para apresentar o campi mais próximo.")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						ActivityCompat.requestPermissions(MapActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, SOLICITAR_PERMISSAO_MAPA_DE_OCORRENCIA);
					}
				})
				.setNegativeButton("Cancela", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
					}
				})
				.create();
		dialog.show();
	}
	
    @Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, 
			@NonNull int [] grantResults) {
		// Any denied entry blocks the retry. An empty result, as on a cancelled prompt, leaves the
		// flag true, and inicializarMapaDeOcorrencia then checks the permission itself.
		boolean isAllPermissionsOK = true;
		switch (requestCode){
			case SOLICITAR_PERMISSAO_MAPA_DE_OCORRENCIA:
				for (int i = 0; i < permissions.length; i++) {
					if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
	                    isAllPermissionsOK = false;
	                }
				}
				if(isAllPermissionsOK)
					inicializarMapaDeOcorrencia();
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}
    
    /**
     * Moves the camera to the selected campus at zoom 14 over a 3000 ms animation. mCampus must be
     * non-null here, and the callbacks only log.
     */
    private void doUpdateCamara() {
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(new LatLng(mCampus.getLatitude(), mCampus.getLongitude()))
				.zoom(14).bearing(0).tilt(90).build();
		CameraUpdate cam = CameraUpdateFactory.newCameraPosition(cameraPosition);

		mGoogleMap.animateCamera(cam, 3 * 1000, new GoogleMap.CancelableCallback() {

			@Override
			public void onCancel() {
				MyLog.i("Script", "CancelableCallback.onCancel()");
			}

			@Override
			public void onFinish() {
				MyLog.i("Script", "CancelableCallback.onFinish()");
			}
		});
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Instancia menu
        getMenuInflater().inflate(R.menu.menu_map, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        
        // The menu item toggles the right-side drawer; the home button closes the activity.
        if (id == R.id.drawer_right_side_menu) {
            if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                mDrawerLayout.closeDrawer(Gravity.RIGHT);
            } else {
                mDrawerLayout.openDrawer(Gravity.RIGHT);
            }
            return true;
        }
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so that the toggle adapts to the new configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
	public void onMapReady(GoogleMap googleMap) {
		// The map must be stored before inicializarMapaDeOcorrencia runs, because that method uses
		// it for the location layer and the camera.
		mGoogleMap = googleMap;
		inicializarMapaDeOcorrencia();
		// After recreation the saved occurrences are clustered again without a new request.
		if( !mIsFirstTime && null != mListOccurrence){
			this.showOccurrenceOnMapClustering(mListOccurrence);
        }
	}
    
    @Override
    protected void onStop() {
        super.onStop();

        // Writes each flag under the same key that onCreate reads, so the filter choices survive
        // the next launch; apply() stores asynchronously.
        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        preferences.edit().putBoolean("animais_campus", OPTIONS_OCCOR[0]).apply();
        preferences.edit().putBoolean("atividade_suspeita", OPTIONS_OCCOR[1]).apply();
        preferences.edit().putBoolean("emergencia_medica", OPTIONS_OCCOR[2]).apply();
        preferences.edit().putBoolean("incendio", OPTIONS_OCCOR[3]).apply();
        preferences.edit().putBoolean("roubo_furto", OPTIONS_OCCOR[4]).apply();
        preferences.edit().putBoolean("sequestro", OPTIONS_OCCOR[5]).apply();
        preferences.edit().putBoolean("transito", OPTIONS_OCCOR[6]).apply();
        preferences.edit().putBoolean("vandalismo", OPTIONS_OCCOR[7]).apply();
        preferences.edit().putBoolean("violencia_mulheres", OPTIONS_OCCOR[8]).apply();

        preferences.edit().putBoolean("uma_semana", OPTIONS_PERIOD[0]).apply();
        preferences.edit().putBoolean("ultimo_mes", OPTIONS_PERIOD[1]).apply();
        preferences.edit().putBoolean("ultimo_trimestre", OPTIONS_PERIOD[2]).apply();
    }

	public void startMapTask() {
        // An AsyncTask instance can execute only once, so each fetch builds a new one. A task that
        // is still RUNNING causes the new request to be dropped rather than queued.
        if (mMapAsyncTask == null || mMapAsyncTask.getStatus() != AsyncTask.Status.RUNNING) {
            mMapAsyncTask = new MapAsyncTask(getApplicationContext());
            mMapAsyncTask.execute();
        }
    }

    private void showOccurrenceOnMap(List<Occurrence> listOccurrence) {
    	
        for (Occurrence occurrence : listOccurrence) {
            try {
                LatLng latLng = new LatLng(occurrence.getLatitude(),occurrence.getLongitude());
                Date date = new SimpleDateFormat("yyyy-MM-dd").parse(occurrence.getDate());
                String dateTemp  = new SimpleDateFormat("dd-MM-yyyy").format(date);
				mGoogleMap.addMarker(new MarkerOptions().position(latLng).title(occurrence.getName()).snippet(dateTemp + " -- " + occurrence.getTime())
						.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        outState.putBoolean(IS_FIRST_TIME, mIsFirstTime);
        // The cast requires the list's runtime type to be Serializable; this key must match the
        // one read in onCreate.
        outState.putSerializable(OCCURRENCES, (Serializable) mListOccurrence);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /*
    Solicita localizacao do usuario
     */
    private void doSendData(Context context) {
        // The callback runs with one fix or with null. When a campus is found it moves the camera
        // and starts the fetch, the same steps inicializarMapaDeOcorrencia takes when the map
        // already has a location.
        SingleLocationProvider.requestSingleUpdate(context,
                new SingleLocationProvider.LocationCallback() {

                    @Override
                    public void onNewLocationAvailable(SingleLocationProvider.GPSCoordinates location) {
                        if (null != location) {
                        MyLog.d("SingleLocationProvider::onNewLocationAvailable", "my location is " + location.getLatitude() + "," + location.getLongitude());
                        	
                        	mCampus = mDataModel.getCloserCampus(location);

                            // A null campus shows a toast and stops here, with no camera move and
                            // no request.
                            if( mCampus == null ){
                                Toast.makeText(getApplicationContext(), "Lista de campus vázia. Ative acesso a internet."+
                                        "", Toast.LENGTH_SHORT).show();
                            }else{
                                MyLog.i(TAG, mCampus.getCampusName() + " Phone: tel:0"+mCampus.getCampusPhone().replace("(", "").replace(")", "")+ " IdCampus: "+ mCampus.getCampusId());
                                doUpdateCamara();
                                if (DataAccess.isConnected(MapActivity.this)) {
                                    startMapTask();
                                }else
                                Toast.makeText(MapActivity.this, "Sem conexão.",Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            Toast.makeText(getApplicationContext(),"Não foi possível obter localização do usuário...", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }

                });
    }

    /**
     * Shows a one-button alert that cannot be cancelled; when isFinishActivity is true, OK also
     * clears the data model's attached file and closes the activity.
     */
    private void showAlertWithPositiveButton(Context context, String title, String msg, boolean isFinishActivity){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(title);

        alertDialogBuilder
                .setMessage(msg).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                if (isFinishActivity) {
                    mDataModel = DataModel.getInstance(MapActivity.this);
                    mDataModel.clearAttachedFile();
                    MapActivity.this.finish();
                }
            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }

    /**
     * Runs one occurrence query. onPreExecute shows progress and captures the URL and campus id on
     * the main thread, doInBackground does the HTTPS POST, and onPostExecute checks the reply and
     * draws it back on the main thread. The background step returns the raw body, an empty string
     * for a non-200 reply, or null after an exception.
     */
    private class MapAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * Used when mCampus is still null as the task starts.
         */
        private int campusId = 1;
        private String wsparams;
        private Context context;

        private MapAsyncTask(Context context) {
            this.context = context;
        }

        // can use UI thread here
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(MapActivity.this);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setMessage("Carregando os dados...");
            mProgressDialog.setCancelable(false);
            if (!isFinishing()) {
                mProgressDialog.show();
            }
            // The URL and campus id are captured before the worker starts; jsonToString still
            // reads the filter arrays and the token from the worker thread.
            mDataAccess = DataAccess.getInstance(MapActivity.this);
            wsparams = mDataAccess.getBaseSecurityMapOccorURLString();
            if (mCampus != null) {
                this.campusId = mCampus.getCampusId();
            }
        }

        // automatically done on worker created thread
        @Override
        protected String doInBackground(String... params) {
            StringBuilder sb = new StringBuilder();
            HttpsURLConnection connection = null;
            try {
                // The body is built before connecting so that Content-Length can be its byte
                // count. getBytes uses the platform default charset, which is UTF-8 on Android and
                // matches the header.
                byte[] dados = jsonToString(campusId).getBytes();
                URL url = new URL(wsparams);
                connection = (HttpsURLConnection) url.openConnection();
                // Reads time out after 10 s and connects after 15 s; both timeouts raise an
                // IOException, caught below, which leads to a null result.
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(15000);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type","application/json;charset=utf-8");
                connection.setRequestProperty("Content-Length", String.valueOf(dados.length));
                connection.setRequestProperty("DEV-USP-MOBILE", "YOUR_DEV_USP_MOBILE_KEY");
                // setDoOutput is required to send a body; getResponseCode then waits for the
                // server's reply.
                connection.setDoOutput(true);
                connection.getOutputStream().write(dados);

                // Only a 200 reply is read. Any other status leaves sb empty, so an empty string
                // is returned and onPostExecute shows the retry alert.
                if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    InputStream stream = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

                    String line;
                    // readLine drops line breaks, which does no harm to a JSON body.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);

                    }
                }
                MyLog.i("MapAsyncTask", sb.toString());
                return sb.toString();
            } catch (JSONException e) {
                MyLog.e("ListCampusTask", "Erro ao criar json. ");
            }catch (UnknownHostException e) {
                // UnknownHostException is caught before its superclass IOException; every catch
                // falls through to return null.
                MyLog.e("ListCampusTask", "Network is unreachable. ");
            }
            
            catch (IOException e) {
                e.printStackTrace();
            }catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The finally block disconnects on every path, including the normal return above.
                if (connection != null) connection.disconnect();
            }
            
            
            return null;
        }

        /**
         * Builds {"listarOcorrencias": {token, campusId, intervaloDias, naturezaId}}, where
         * naturezaId holds the nine kind flags as booleans in mOccor order.
         */
        private String jsonToString(int campusId) throws JSONException {

            // Starts at 30 days and is overridden by the week or trimester flag. The trimester
            // check comes last, so it wins if both were true. Example: {false,false,true} gives 90
            // and {true,false,false} gives 7.
            int intervaloDias = 30; //Periodo: ultimo mes
            if(OPTIONS_PERIOD[0])
                intervaloDias =7; //Periodo: ultima semana
            if(OPTIONS_PERIOD[2])
                intervaloDias =90; //Periodo: ultimo trimestre

            // Position matters: entry i is the flag for mOccor[i], so reordering the labels needs
            // the same change here and in the preference keys.
            JSONArray mJSONArray = new JSONArray();
            mJSONArray.put(OPTIONS_OCCOR[0]);
            mJSONArray.put(OPTIONS_OCCOR[1]);
            mJSONArray.put(OPTIONS_OCCOR[2]);
            mJSONArray.put(OPTIONS_OCCOR[3]);
            mJSONArray.put(OPTIONS_OCCOR[4]);
            mJSONArray.put(OPTIONS_OCCOR[5]);
            mJSONArray.put(OPTIONS_OCCOR[6]);
            mJSONArray.put(OPTIONS_OCCOR[7]);
            mJSONArray.put(OPTIONS_OCCOR[8]);


            JSONObject obj = new JSONObject();
            JSONObject param = new JSONObject();

            // mDataAccess was set in onPreExecute, which runs before the worker calls this method.
            param.put("token", mDataAccess.getToken());
            param.put("campusId", campusId);
            param.put("intervaloDias", intervaloDias);
            param.put("naturezaId", mJSONArray);
            obj.put("listarOcorrencias", param);

            return obj.toString();
        }
        // can use UI thread here
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            MyLog.i(TAG, "MapAsyncTask::onPostExecute " + result);

            try {
                
                // Dismissed first, so every path below, including the alerts and early returns,
                // leaves no spinner on screen.
                if (null != mProgressDialog && !isFinishing()) {
                    mProgressDialog.dismiss();
                }
                
                // Covers both failure results from doInBackground: null after an exception and an
                // empty string after a non-200 status.
                if(TextUtils.isEmpty(result)) {
                    showAlertWithPositiveButton(MapActivity.this, "Aviso", "Não foi possível concluir sua solicitação. Tente novamente mais tarde.", false);
                    return;
                }
                // getString renders a numeric count as text, so a zero count compares equal to
                // "0". That case only shows a warning and still falls through to the conversion
                // and drawing below.
                final String errorStr = "0";
                JSONObject resultJSON = new JSONObject(result);
                // A reply without listarOcorrencias or numeroDeOcorrencias throws JSONException,
                // which shows the retry alert and leaves the map unchanged.
                JSONObject mainJSONObj = resultJSON.getJSONObject("listarOcorrencias");
                if (mainJSONObj.getString("numeroDeOcorrencias").equals(errorStr)) {
                    showAlertWithPositiveButton(MapActivity.this, "Aviso", "Não há ocorrência do tipo ou período selecionados.", false);
                }
            } catch (IllegalArgumentException illegalArgumentException) {
                MyLog.i("SecurityTask!!!!!", illegalArgumentException.toString());
                
                return;
            } catch (JSONException e) {
                MyLog.i("SecurityTask", e.toString());
                showAlertWithPositiveButton(MapActivity.this, "Aviso", "Não foi possível concluir sua solicitação. Tente novamente mais tarde.", false);
                return;
            }catch (Exception e) {
                MyLog.i("SecurityTask", e.toString());
                showAlertWithPositiveButton(MapActivity.this, "Aviso", "Não foi possível concluir sua solicitação. Tente novamente mais tarde.", false);
                return;
            }
            // Reached only when the reply parsed. The converted list replaces the saved one, so it
            // is what onSaveInstanceState stores next.
            mListOccurrence = new OccurrencePostConverter().toPosts(result);
            showOccurrenceOnMapClustering(mListOccurrence);

        }
    }

    /**
     * Static nested adapter, so it cannot reach instance fields; checkbox changes go straight into
     * the static OPTIONS_OCCOR.
     */
    private static class TypeOccorArrayAdapter extends ArrayAdapter<TypeOccor>{

        private LayoutInflater inflater;

        public TypeOccorArrayAdapter(Context context, List<TypeOccor> data) {
            super(context, R.layout.list_item_occor, R.id.list_item_occor_title,data);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final TypeOccor mTypeOccor = getItem(position);
            CheckBox checkBox;
            TextView textView;
            if(convertView == null){

                convertView = inflater.inflate(R.layout.list_item_occor, null);
                textView = convertView.findViewById(R.id.list_item_occor_title);
                checkBox = convertView.findViewById(R.id.CheckBox01_id);

                // The holder keeps the two view lookups, so recycled rows skip findViewById.
                convertView.setTag(new TypeOccorViewHolder(textView, checkBox));

                // Attached only when a row is first inflated. Recycled rows keep this listener, so
                // it finds the row's position from the item the tag holds.
                checkBox.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v ;
                        TypeOccor mTypeOccor = (TypeOccor) cb.getTag();

                        mTypeOccor.setChecked(cb.isChecked());
                        // ArrayAdapter.getPosition finds the item with equals, which TypeOccor
                        // does not override, so the index is the item's own slot in the list. It
                        // matches OPTIONS_OCCOR only while the list keeps mOccor's order.
                        OPTIONS_OCCOR[getPosition(mTypeOccor)] = cb.isChecked();

                    }
                });
            }
            else {
                TypeOccorViewHolder viewHolder = (TypeOccorViewHolder) convertView.getTag();
                checkBox = viewHolder.getCheckBox();
                textView = viewHolder.getTextView();

            }

            // Rebinding the tag on every call keeps a recycled row's listener pointed at the item
            // now shown in that row.
            checkBox.setTag(mTypeOccor);

            // setChecked does not fire the click listener, so binding a row never changes a
            // filter.
            checkBox.setChecked(mTypeOccor.isChecked());
            textView.setText(mTypeOccor.getName());

            return convertView;

        }
    }

    /**
     * Caches the title and checkbox of an occurrence row; it is stored as the row's tag.
     */
    private static class TypeOccorViewHolder {
        private CheckBox checkBox;
        private TextView textView;

        public TypeOccorViewHolder(){
        }

        public TypeOccorViewHolder(TextView textView, CheckBox checkBox) {
            this.checkBox =checkBox;
            this.textView = textView;
        }

        public CheckBox getCheckBox() {
            return this.checkBox;
        }

        public void setCheckBox(CheckBox checkBox) {
            this.checkBox = checkBox;
        }

        public TextView getTextView() {
            return this.textView;
        }

        public void setTextView(TextView textView) {
            this.textView = textView;
        }
    }

	/**
	 * Not static, so its click handler can reach mSeparatedListAdapter and redraw both sections
	 * after a period change. It keeps the list so that it can clear the other choices.
	 */
	private class TypePeriodArrayAdapter extends ArrayAdapter<TypePeriod> {

		private LayoutInflater inflater;
		private List<TypePeriod> periods;

		public TypePeriodArrayAdapter(Context context, List<TypePeriod> periods) {
			super(context, R.layout.list_item_period, R.id.RadioButton_id, periods);
			// Cache the LayoutInflate to avoid asking for a new one each time.
			inflater = LayoutInflater.from(context);
			this.periods = periods;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final TypePeriod mTypePeriod = getItem(position);
			RadioButton radioBox;
			TextView textView;
			if (null == convertView) {
				convertView = inflater.inflate(R.layout.list_item_period, null);
				textView = convertView.findViewById(R.id.list_item_period_title);
				radioBox = convertView.findViewById(R.id.RadioButton_id);
				convertView.setTag(new TypePeriodViewHolder(textView, radioBox));

				radioBox.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						RadioButton rb = (RadioButton) v;
						TypePeriod mTypePeriod = (TypePeriod) rb.getTag();
						// Clicking a radio button leaves it checked, so the chosen period becomes
						// true and updateValuesTimesPeriod clears the rest. Example: tapping
						// Último trimestre at index 2 leaves OPTIONS_PERIOD as {false,false,true}.
						mTypePeriod.setChecked(rb.isChecked());
						int escolhido = getPosition(mTypePeriod);
						OPTIONS_PERIOD[escolhido] = true;
						updateValuesTimesPeriod(escolhido);
						// The other radio buttons sit in separate rows, so the list must be
						// redrawn before they show as unchecked.
						mSeparatedListAdapter.notifyDataSetChanged();
					}
				});
			} else {
				TypePeriodViewHolder viewHolder = (TypePeriodViewHolder) convertView.getTag();
				radioBox = viewHolder.getRadioBox();
				textView = viewHolder.getTextView();
			}

			radioBox.setTag(mTypePeriod);
			radioBox.setChecked(mTypePeriod.isChecked());
			textView.setText(mTypePeriod.getName());

			return convertView;
		}

		// Desmarca todos os períodos exceto o selecionado.
		private void updateValuesTimesPeriod(final int position) {
			for (int i = 0; i < periods.size(); i++) {
				if(i!=position){
					// The row model and the static flag are cleared together, so the redrawn rows
					// and the next request agree.
					periods.get(i).setChecked(false);
					OPTIONS_PERIOD[i]=false;
				}
			}
		}

	}

	/**
	 * Caches the title and radio button of a period row; it is stored as the row's tag when the
	 * row is inflated.
	 */
	private static class TypePeriodViewHolder {
		private RadioButton radioBox;

		public RadioButton getRadioBox() {
			return radioBox;
		}

		public void setRadioBox(RadioButton radioBox) {
			this.radioBox = radioBox;
		}

		private TextView textView;

		public TypePeriodViewHolder() {
		}

		public TypePeriodViewHolder(TextView textView, RadioButton radioBox ) {

			this.radioBox = radioBox;
			this.textView = textView;
		}

		public TextView getTextView() {
			return this.textView;
		}

		public void setTextView(TextView textView) {
			this.textView = textView;
		}
	}

	/**
	 * Model for one period row: its label and its selected state, which the adapter mirrors into
	 * OPTIONS_PERIOD.
	 */
	public static class TypePeriod {

		private String name;
		private boolean checked;


		public TypePeriod(String name) {
			checked = false;
			this.name = name;
		}

		public TypePeriod(String name, boolean isChecked) {
			this.name = name;
			this.checked = isChecked;
		}

		public TypePeriod() {
			name = "";
			checked = false;
		}

		public String getName() {
			return this.name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public boolean isChecked() {
			return checked;
		}

		public void setChecked(boolean checked) {
			this.checked = checked;
		}

		@Override
		public String toString() {
			return name;
		}

		public void toggleChecked() {
			checked = !checked;
		}
	}

    /**
     * Model for one occurrence-kind row: its label and checkbox state, which the adapter mirrors
     * into OPTIONS_OCCOR.
     */
    private static class TypeOccor {

        private String name;
        private boolean checked;

        public TypeOccor(String name) {
            checked = false;
            this.name = name;
        }

        public TypeOccor(String name, boolean isChecked) {

            this.name = name;
            this.checked = isChecked;
        }

        public TypeOccor() {
            name = "";
            checked = false;
        }

        public String getName() {
            return this.name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        @Override
        public String toString() {
            return name;
        }

        public void toggleChecked() {
            checked = !checked;
        }
    }

    /**
     * Gives each unclustered item its own icon and title, and uses the item's subtitle (date and
     * time) as the marker snippet rather than MyItem.getSnippet.
     */
    class MyMarker extends DefaultClusterRenderer<MyItem> {
        public MyMarker(Context context, GoogleMap map, ClusterManager<MyItem> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(MyItem item, MarkerOptions markerOptions) {
            markerOptions.icon(item.getIcon());
            markerOptions.snippet(item.getSubTitle());
            markerOptions.title(item.getTitle());
            super.onBeforeClusterItemRendered(item, markerOptions);
        }
    }


	/**
	 * Cluster entry for one occurrence: a fixed position plus the title, date-time subtitle and
	 * icon that MyMarker copies onto the marker.
	 */
	public class MyItem implements ClusterItem {
        private String mTitle;
        private String mSubTitle;
        private BitmapDescriptor mIcon;
        private String mNaturezaId;

        private final LatLng mPosition;

        public MyItem(double lat, double lng) {
            mPosition = new LatLng(lat, lng);
        }

        @Override
        public LatLng getPosition() {
            return mPosition;
        }

        @Override
        public String getTitle() {
            return mTitle;
        }

        @Override
        public String getSnippet() {
            return mTitle;
        }

        public void setTitle(String title) {
            mTitle = title;
        }

        public String getSubTitle() {
            return mSubTitle;
        }

        public void setSubTitle(String subTitle) {
            mSubTitle = subTitle;
        }

        public BitmapDescriptor getIcon() {
            return mIcon;
        }

        public void setIcon(BitmapDescriptor mIcon) {
            this.mIcon = mIcon;
        }

        public String getmNaturezaId() {
            return mNaturezaId;
        }

        public void setmNaturezaId(String mNaturezaId) {
            this.mNaturezaId = mNaturezaId;
        }
    }

    /**
     * Turns occurrences into cluster items and gives them to the single ClusterManager, replacing
     * the previous set. It is called from onMapReady and onPostExecute, and mGoogleMap must
     * already be set when it runs.
     */
    private void showOccurrenceOnMapClustering(List<Occurrence> listOccurrence) {
        MyItem offsetItem;
        List<MyItem> listMyItem = new ArrayList<MyItem>();
        for (Occurrence occurrence : listOccurrence) {
            try {
                // Server dates in year-month-day order become day/month/year, followed by " às "
                // and the time. A date that cannot be parsed throws ParseException, and that
                // occurrence is left out entirely.
                Date date = new SimpleDateFormat("yyyy-MM-dd").parse(occurrence.getDate());
                String dateTemp  = new SimpleDateFormat("dd/MM/yyyy").format(date);
                offsetItem = new MyItem(occurrence.getLatitude(), occurrence.getLongitude());
                offsetItem.setTitle(occurrence.getName());
                offsetItem.setSubTitle(dateTemp + " às "+ occurrence.getTime());
                // Ícone do marcador conforme a natureza da ocorrência
                if(occurrence.getNaturezaId().equals("2") || occurrence.getNaturezaId().equals("3"))
                    offsetItem.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_transito_mapa));
                else if( occurrence.getNaturezaId().equals("17"))
                    offsetItem.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_animais_mapa));
                else if (occurrence.getNaturezaId().equals("26") || occurrence.getNaturezaId().equals("27"))
                    offsetItem.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_sequestro_mapa));
                else if (occurrence.getNaturezaId().equals("29") || occurrence.getNaturezaId().equals("30")||occurrence.getNaturezaId().equals("31") ||occurrence.getNaturezaId().equals("34"))
                    offsetItem.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_furto_mapa));
                else if (occurrence.getNaturezaId().equals("41"))
                    offsetItem.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_vandalismo_mapa));
                else if (occurrence.getNaturezaId().equals("50"))
                    offsetItem.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_suspeita_mapa));
                else if (occurrence.getNaturezaId().equals("77"))
                    offsetItem.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.violencia_contra_mulheres_mapa_mao));
                else if (occurrence.getNaturezaId().equals("101") || occurrence.getNaturezaId().equals("78"))
                    offsetItem.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.emergencia_de_saude_mapa));
                else if (occurrence.getNaturezaId().equals("7"))
                    offsetItem.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.incendio_mapa));
                // A kind with none of the ids listed above keeps a null icon.
                listMyItem.add(offsetItem);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        if(mClusterManager == null)
            mClusterManager = new ClusterManager<MyItem>(this, mGoogleMap);
        // Clearing before adding makes each call hold only the new list, even when that list is
        // empty.
        mClusterManager.clearItems();
        mClusterManager.addItems(listMyItem);
        // Returning false lets the map's default marker-click handling continue.
        mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<MyItem>() {
            @Override
            public boolean onClusterItemClick(MyItem item) {
                return false;
            }
        });
        mClusterManager.setRenderer(new MyMarker(getApplicationContext(), mGoogleMap, mClusterManager));
    }
}
