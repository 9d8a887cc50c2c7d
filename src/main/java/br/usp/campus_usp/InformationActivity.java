package br.usp.campus_usp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

public class InformationActivity extends AppCompatActivity {

    private static final String TAG = "InformationActivity";
    private static final boolean DEBUG = false;

    /**
     * Request code sent with the location permission request and matched in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_ACCESS_FINE_LOCATION = 1;

    private TextView mPhoneGuard;
    private ProgressDialog mProgressDialog;
    private DataModel mDataModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);

        // Action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Save reference for getting data
        mDataModel = DataModel.getInstance(this);

        // Textview containing the information
        mPhoneGuard = findViewById(R.id.phone_guard_id);

        // Loading starts here only if permission is already granted. Otherwise it starts from
        // onRequestPermissionsResult once the user grants it.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            showProgressBar();
            doShowPhoneGuard(this);
        } else {
            requestFineLocation();
        }
    }

    /**
     * Requests permission to get the fine location of the phone
     */
    private void requestFineLocation() {
        // This is true after an earlier denial. Choosing "Cancela" dismisses the dialog without
        // requesting, so nothing loads and no progress dialog is shown.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {

            // Builds the dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder
                    .setTitle("Permissão de Localização")
                    .setMessage("É necessário para obter o telefone da Guarda Universitária mais próxima de você.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(InformationActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_ACCESS_FINE_LOCATION);
                        }
                    })
                    .setNegativeButton("Cancela", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    /**
     * Called when the user responds to the permission requets. If it succeeds, the information loads
     * @param requestCode The request code
     * @param permissions The requested permissions
     * @param grantResults The result
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ACCESS_FINE_LOCATION: {
                // grantResults can be empty when the request is interrupted. On denial nothing
                // happens and the phone text keeps its layout value.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showProgressBar();
                    doShowPhoneGuard(this);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch ( item.getItemId() ) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up closes this screen instead of navigating to a parent activity.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for a single location fix and fills the phone field from the closest campus. Exceptions
     * thrown while starting the request are logged and close the wait.
     */
    public void doShowPhoneGuard(final Context context) {

        try {

            SingleLocationProvider.requestSingleUpdate(context,
                    new SingleLocationProvider.LocationCallback() {

                        @Override
                        public void onNewLocationAvailable(SingleLocationProvider.GPSCoordinates location) {
                            // Whatever the answer, the wait is over.
                            stopProgressBar();
                            if (location != null) {
                                MyLog.d("SingleLocationProvider::onNewLocationAvailable",
                                        "my location is " + location.getLatitude() + "," + location.getLongitude());
                            }

                            // In case the location cannot be gotten
                            if (location != null && location.getLatitude() == 0f) {

                                // A latitude of exactly 0 is taken as location being unavailable,
                                // and the user is asked to enable it.
                                Toast.makeText(InformationActivity.this, "Ative o sistema de localização do seu aparelho.",
                                        Toast.LENGTH_LONG).show();

                            } else if (location != null) { // If the location can be retrieved

                                // A null campus means no closest campus was found, and the user
                                // only sees a toast.
                                Campus campus = mDataModel.getCloserCampus(location);

                                if (campus == null) {
                                    Toast.makeText(getApplicationContext(),"Ocorreu um erro inesperado. Tente novamente", Toast.LENGTH_SHORT).show();
                                } else {
                                    // Parse data as a 4-4-4 phone number
                                    String p1 = campus.getCampusPhone().toString().substring(0, 4);
                                    // The phone string must have at least 12 characters, and any
                                    // beyond the twelfth are not shown. For example,
                                    // "123456789012" is displayed as "1234 5678-9012".
                                    String p2 = campus.getCampusPhone().toString().substring(4, 8);
                                    String p3 = campus.getCampusPhone().toString().substring(8, 12);

                                    // Displays the phone in the text view
                                    mPhoneGuard.setText(p1 + " " + p2 + "-" + p3);
                                }

                            } else {
                                Toast.makeText(getApplicationContext(), "Não foi possível obter a sua localização.",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } catch (Exception e) {
            MyLog.e(TAG, e.getMessage());
            stopProgressBar();
        }
    }

    @Override
    protected void onDestroy() {
        stopProgressBar();
        super.onDestroy();
    }

    /**
     * Shows the progress bar
     */
    private void showProgressBar() {

        // A new dialog is built on every call and the field keeps only the latest one, so
        // stopProgressBar dismisses only that one. The dialog cannot be cancelled with Back; every
        // answer of the location request, and the screen's end, dismisses it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Aguarde...");
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.show();
    }

    /**
     * Hides the progress bar
     */
    private void stopProgressBar() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Shows an alert dialog with an OK button
     * @param context Context responsible for creating the alert builder
     * @param title Title of the alert
     * @param message Message inside the alert
     * @param finishActivity Whether the activity finishes when OK is pressed
     */
    private void showAlertWithPositiveButton(Context context, String title, String message, final boolean finishActivity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (finishActivity) {
                            finish();
                        }
                    }
                });

        builder.create().show();
    }
}
