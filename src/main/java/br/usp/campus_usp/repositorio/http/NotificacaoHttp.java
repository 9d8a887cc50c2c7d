/*
 * Posts JSON requests to the notification service over HTTPS and returns the response body,
 * blocking the caller. Both public calls go through enviar, which builds a body with the token, a
 * fixed app name and, for registration only, the receber flag. obterNotificacoes then maps that
 * body with Gson. IO or JSON errors and any status other than 200 all end as null.
 */
package br.usp.campus_usp.repositorio.http;

import br.usp.campus_usp.DataAccess;
import br.usp.campus_usp.model.NotificacoesResponse;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chamadas síncronas ao serviço de notificações; não devem rodar na thread principal.
 */
public class NotificacaoHttp {

    /**
     * Devolve null em qualquer falha.
     */
    public static NotificacoesResponse obterNotificacoes(String token) {
        // A null receber keeps that field out of the request body.
        String resposta = enviar(DataAccess.NOTIFICACOES_URL, token, null);
        // The whole body is mapped to NotificacoesResponse.
        return resposta == null ? null : new Gson().fromJson(resposta, NotificacoesResponse.class);
    }

    /**
     * Envia a escolha "S" ou "N" e devolve o corpo da resposta, ou null em qualquer falha.
     */
    public static String registrarCapital(String token, String receber) {
        // Passing receber adds it to the body; a null here would send the same body as
        // obterNotificacoes.
        return enviar(DataAccess.REGISTRAR_CAPITAL_URL, token, receber);
    }

    private static String enviar(String url, String token, String receber) {
        StringBuilder result = new StringBuilder();
        try {
            JSONObject json = new JSONObject();
            json.put("token", token);
            json.put("app", "AppCampus");
            if (receber != null) {
                json.put("receber", receber);
            }
            // Connection settings come from UsuarioHttp.conectar; this method only writes the body
            // and reads the reply.
            HttpsURLConnection urlConnection = UsuarioHttp.conectar(url);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
            writer.write(json.toString());
            // Closing the writer flushes the body before getResponseCode sends the request and
            // waits for the reply.
            writer.close();

            int responseCode = urlConnection.getResponseCode();
            if (responseCode != HttpsURLConnection.HTTP_OK) {
                // Caught below and turned into null, the same as a network failure.
                throw new IOException("HTTP código erro: " + responseCode);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
            String linha;
            // Lines are joined without separators, so line breaks in the body are dropped.
            while ((linha = reader.readLine()) != null) {
                result.append(linha);
            }
        } catch (IOException | JSONException e) {
            return null;
        }
        return result.toString();
    }
}
