/*
 * Turns the JSON text of an occurrence listing into a list of Occurrence objects. It expects an
 * object listarOcorrencias holding numeroDeOcorrencias as integer text and an array ocorrencias,
 * and reads seven fields from each array entry. Each field is read on its own, so a missing or bad
 * field gets an empty string or 0 and the entry is still added. A failure in the outer structure
 * is logged, and the list built so far is returned.
 */
package br.usp.campus_usp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OccurrencePostConverter {
    /**
     * Never returns null: unparsable input, a missing listarOcorrencias or a non-integer count all
     * end in the catch blocks and give an empty list.
     */
    public List<Occurrence> toPosts(String in) {
        // These hold one entry's values; each pass reassigns every one of them, by its try or its
        // catch, so nothing carries over from the previous entry.
        String id = "";
        String date = "";
        String time = "";
        double latitude = 0;
        double longitude = 0;
        String name = "";
        String naturezaId = "";
        JSONArray tempPostArray;
        List<Occurrence> postArray = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(in);
            JSONObject mJSONObject = jsonObject.getJSONObject("listarOcorrencias");
            // Apenas valida o número de ocorrências; o valor não é usado
            Integer.valueOf(mJSONObject.getString("numeroDeOcorrencias"));
            tempPostArray = mJSONObject.getJSONArray("ocorrencias");

            // Example: an entry {"id":"12","latitude":"-23.56"} gives id 12, latitude -23.56,
            // longitude 0 and empty date, time, name and naturezaId.
            for (int i = 0; i < tempPostArray.length(); i++) {
                try {
                    // If entry i is not an object, every getJSONObject(i) in this pass throws, so
                    // the entry gets all defaults but is still added.
                    id = tempPostArray.getJSONObject(i).getString("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                    id = "";
                }

                try {
                    date = tempPostArray.getJSONObject(i).getString("dataOcorrencia");
                } catch (JSONException e) {
                    e.printStackTrace();
                    date = "";
                }

                try {
                    time = tempPostArray.getJSONObject(i).getString("horaOcorrencia");
                } catch (JSONException e) {
                    e.printStackTrace();
                    time = "";
                }

                try{
                    // Empty or non-numeric text falls back to 0 like a missing field, and the
                    // loop goes on with the next entries.
                    latitude = Double.valueOf(tempPostArray.getJSONObject(i).getString("latitude"));
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                    latitude = 0;
                }

                try{
                    longitude = Double.valueOf(tempPostArray.getJSONObject(i).getString("longitude"));
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                    longitude = 0;
                }

                try {
                    name = tempPostArray.getJSONObject(i).getString("naturezaNome");
                } catch (JSONException e) {
                    e.printStackTrace();
                    name = "";
                }

                try {
                    naturezaId = tempPostArray.getJSONObject(i).getString("naturezaId");
                } catch (JSONException e) {
                    e.printStackTrace();
                    naturezaId = "";
                }

                // One Occurrence is added per array entry, so a finished loop leaves as many
                // results as the array has entries.
                Occurrence post = new Occurrence();
                post.setIdOccurrence(id);
                post.setDate(date);
                post.setTime(time);
                post.setLatitude(latitude);
                post.setLongitude(longitude);
                post.setName(name);
                post.setNaturezaId(naturezaId);
                postArray.add(post);
            }
        } catch (JSONException e) {
            // Errors are only logged; the partial or empty list is still returned.
            MyLog.i("CampusPostConverter", e.toString());
        } catch (Exception e) {
            MyLog.i("CampusPostConverter", e.toString());
        }
        return postArray;
    }
}
