/*
 * Turns a JSON response text into a list of Desfibrilador entries, one for each element of its
 * "listarDesfibriladores" array. Each field is read in its own guarded step, so a bad field gets a
 * default ("" or 0.0) instead of dropping the entry. A failure of the whole parse is logged, and
 * the list built so far is returned.
 */
package br.usp.campus_usp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DesfibriladorPostConverter {

    private final String TAG = "DesfibriladorPostConverter";

    public DesfibriladorPostConverter() {}

    public List<Desfibrilador> toPosts(String response) {

        List<Desfibrilador> resultant = new ArrayList<>();

        try {

            JSONObject jsonObject = new JSONObject(response);

            JSONArray jsonArray = jsonObject.getJSONArray("listarDesfibriladores");

            for (int i = 0; i < jsonArray.length(); i++) {
                //Desfibrilador
                String id;
                String textoLocal;

                //Coordenadas
                double longitude;
                double latitude;

                //Campus
                String campusId;

                try {
                    // optString gives "" when the key is absent, so this catch runs only when
                    // element i is not a JSON object (for example a number or a nested array).
                    // Such an element still produces an entry with every field at its default.
                    id = jsonArray.getJSONObject(i).optString("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                    id = "";
                }

                try {
                    textoLocal = jsonArray.getJSONObject(i).optString("textoLocal");
                } catch (JSONException e) {
                    e.printStackTrace();
                    textoLocal = "";
                }

                try {
                    // The "0.0" default applies when the key is absent; a present but empty or
                    // non-numeric value falls back to 0.0 as well, and the loop goes on.
                    latitude = Double.valueOf(jsonArray.getJSONObject(i).optString("latitude", "0.0"));
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                    latitude = 0.0;
                }

                try {
                    longitude = Double.valueOf(jsonArray.getJSONObject(i).optString("longitude", "0.0"));
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                    longitude = 0.0;
                }

                try {
                    campusId = jsonArray.getJSONObject(i).optString("campusId");
                } catch (JSONException e) {
                    e.printStackTrace();
                    campusId = "";
                }

                //Add retrieved data to an entry
                Desfibrilador desfibrilador = new Desfibrilador();
                desfibrilador.setId(id);
                desfibrilador.setTextoLocal(textoLocal);
                desfibrilador.setLatitude(latitude);
                desfibrilador.setLongitude(longitude);
                desfibrilador.setCampusId(campusId);

                resultant.add(desfibrilador);
            }

            return resultant;

        } catch (JSONException e) {
            MyLog.i(TAG, e.toString());
        } catch (Exception e) {
            MyLog.i(TAG, e.toString());
        }

        // On failure the method still returns the list, which is empty if the parse failed before
        // the loop, so callers always get a list and never null.
        return resultant;

    }
}
