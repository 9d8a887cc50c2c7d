/*
 * Shows the privacy policy in a WebView. When DataAccess.isConnected reports a connection it loads
 * the server page, otherwise a page bundled in the app's assets; the Up button behaves like Back.
 */
package br.usp.campus_usp;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class PrivacyPolicyActivity extends AppCompatActivity {

    private WebView webViewPrivacyPolicy;
    /**
     * The page is under the server root DataAccess.BASE; the mobile=1 query parameter is part of
     * the URL that is requested.
     */
    private String address = DataAccess.BASE + "/mobile/politica_privacidade/app.jsp?mobile=1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        webViewPrivacyPolicy = findViewById(R.id.webViewPrivacyPolicy);

        if(DataAccess.isConnected(this))
        {
            webViewPrivacyPolicy.loadUrl(address);
        }
        else
        {
            // Offline fallback page bundled in the APK assets, so the screen is never left without
            // content.
            webViewPrivacyPolicy.loadUrl("file:///android_asset/index.html");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Trate o acionamento do botao na barra de acao na Parent Activity
        if( id == android.R.id.home)
        {
            // Up reuses back navigation instead of finishing directly.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
