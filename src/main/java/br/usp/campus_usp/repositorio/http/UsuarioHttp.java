/*
 * Sends user sign-in data to the server as JSON over an HTTPS POST. Small helpers build the JSON
 * bodies, conectar prepares a configured connection, and subScribeUsuario writes the body, checks
 * the status and reads the reply. Every failure, from network errors to a non-200 status, ends as
 * a null result rather than an exception.
 */
package br.usp.campus_usp.repositorio.http;

import br.usp.campus_usp.DataAccess;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class UsuarioHttp {

    private static final String TAG = UsuarioHttp.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Returns an unopened POST connection with 60-second connect and read timeouts, a JSON content
     * type and a fixed custom header; the caller must write the body before asking for the
     * response code.
     */
    static HttpsURLConnection conectar(String strUrl) throws IOException {

        URL url = new URL(strUrl);
        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
        urlConnection.setReadTimeout(60000);
        urlConnection.setConnectTimeout(60000);
        urlConnection.setRequestMethod("POST");
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        urlConnection.setRequestProperty("Content-Type", "application/json");
        urlConnection.setRequestProperty("DEV-USP-MOBILE", "YOUR_DEV_USP_MOBILE_KEY");

        return urlConnection;
    }

    private static String jsonParamsLogin(String token) {

        String strJson = null;
        JSONObject json;

        try {
            json = new JSONObject();
            json.put("token", token);
            json.put("app", "AppCampus");
            strJson = json.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return strJson;
    }

    /**
     * Unlike the one-argument form, this body also carries the notification token and an ambiente
     * field fixed to A.
     */
    private static String jsonParamsLogin(String token, String tokenNotificacao) {

        String strJson = null;
        JSONObject json;

        try {
            json = new JSONObject();
            json.put("token", token);
            json.put("app", "AppCampus");
            json.put("tokenNotificacao", tokenNotificacao);
            json.put("ambiente", "A");
            strJson = json.toString();

        } catch (JSONException e) {
            // On JSONException the stack trace is printed and null is returned.
            e.printStackTrace();
        }

        return strJson;
    }

    private static String jsonParamsLogout(String token) {

        String strJson = null;
        JSONObject json;

        try {
            json = new JSONObject();
            json.put("token", token);
            json.put("app", "AppCampus");
            strJson = json.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return strJson;
    }
  
    public static String subScribeUsuario(String token, String tokenNotificacao) {

        InputStream in;
        BufferedReader reader;
        String linhaAtual;
        BufferedWriter writer;

        HttpsURLConnection urlConnection = null;
        StringBuilder result = new StringBuilder();

        try {
            urlConnection = conectar(DataAccess.SUBSCRIBE_LOGIN);

            String strJsonParams = jsonParamsLogin(token, tokenNotificacao);

            // Write params in the request body
            OutputStream os = urlConnection.getOutputStream();
            // The body is written as UTF-8, and closing the writer finishes the request body
            // before the response is read.
            writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(strJsonParams);
            writer.flush();
            writer.close();
            os.close();

            // Only 200 is accepted; any other code, even another 2xx, is thrown as an IOException
            // and turned into null by the catch.
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpsURLConnection.HTTP_OK) {

                in = urlConnection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(in));
                while ((linhaAtual = reader.readLine()) != null) {
                    // readLine drops line breaks, so a multi-line body comes back joined on one
                    // line.
                    result.append(linhaAtual);
                }

            } else
                throw new IOException("[SUBSCRIBE] HTTP código erro: " + responseCode);


        } catch (Exception e) {
            // The finally block still disconnects after this return.
            return null;
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }

        // A 200 reply with an empty body yields an empty string, not null.
        return result.toString();
    }

  
}
