/*
 * Single shared store for the session: the logged-in user and token, the campus list with its
 * geometry, the defibrillator list, and flags and values set by other screens. Login writes the
 * user and the campus list here and to preferences. SegurancaActivity reads the user fields and
 * the audio path, and uses the campus list to find which campus area holds a location fix. The
 * campus helpers either measure distance to each campus center or run a ray-crossing test against
 * each polygon, then return the first match or null.
 */
package br.usp.campus_usp;

import android.content.Context;
import android.location.Location;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Estado do aplicativo numa instância única. Usuário, telefone e lista de campus ficam também nas
 * preferências (Util), de onde Util.reloadDataUser os restaura.
 */
public class DataModel {

    private static final String ORIGEM = "Android";

    private static DataModel mInstance;

    private String mTokenUSP;
    private String mMyUSPNumber;
    private String mMyName;
    private String mMyUSPEmail;
    private String mMyPhoneNumber;
    private List<Campus> mListCampus = new ArrayList<Campus>();
    private List<Desfibrilador> mListaDesfibriladores;
    private boolean mMonitoring;
    private long mCountdownInterval;
    private boolean mPermissaoReceberNotificacao;
    private boolean mNovaMensagem;
    private boolean mFirstTime = true;
    private int mServicoPrefeitura;
    private String mPathFileAudio;
    private String mUltimaConsultaNotificacao;
    private Set<String> mNotificacoesLidas;

    private DataModel() {
    }

    public static synchronized DataModel getInstance(Context context) {
        if (mInstance == null) {
            // The instance is assigned before the preferences are reloaded, so a call back into
            // getInstance during that reload gets this same object instead of creating another;
            // the lock is reentrant for the same thread.
            mInstance = new DataModel();
            Util.reloadDataUser(context);
        }
        return mInstance;
    }

    /**
     * Guarda o usuário que entrou, em memória e nas preferências.
     */
    public void setUsuario(Context context, String token, String numeroUsp, String nome, String email) {
        // Memory is updated first, then each field goes to its own preference slot so a later
        // process start can restore the login.
        restaurarUsuario(token, numeroUsp, nome, email);
        Util.saveKeyPreferences(context, Util.SLOT_TOKEN, token);
        Util.saveKeyPreferences(context, Util.SLOT_NUMERO_USP, numeroUsp);
        Util.saveKeyPreferences(context, Util.SLOT_NOME, nome);
        Util.saveKeyPreferences(context, Util.SLOT_EMAIL, email);
    }

    /**
     * Sets memory only, without touching preferences, so restoring from stored values does not
     * write them back.
     */
    void restaurarUsuario(String token, String numeroUsp, String nome, String email) {
        mTokenUSP = token;
        mMyUSPNumber = numeroUsp;
        mMyName = nome;
        mMyUSPEmail = email;
    }

    public String getTokenUSP() {
        return mTokenUSP;
    }

    public String getMyUSPNumber() {
        return mMyUSPNumber;
    }

    public String getMyName() {
        return mMyName;
    }

    public String getMyUSPEmail() {
        return mMyUSPEmail;
    }

    public String getMyPhoneNumber() {
        return mMyPhoneNumber;
    }

    public void setMyPhoneNumber(String myPhoneNumber) {
        mMyPhoneNumber = myPhoneNumber;
    }

    public String getOrigin() {
        return ORIGEM;
    }

    public List<Campus> getListCampus() {
        return mListCampus;
    }

    /**
     * Lê a lista no formato de listarCampus: [{campusId, nomeCampus, telefoneGuarda, latitude,
     * longitude, servicoPrefeitura, area: [[lat, lng], ...]}].
     */
    public void setListCampus(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        List<Campus> lista = new ArrayList<Campus>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject c = array.getJSONObject(i);
            JSONArray pontos = c.getJSONArray("area");
            List<double[]> area = new ArrayList<double[]>();
            for (int j = 0; j < pontos.length(); j++) {
                // Each vertex is read as [latitude, longitude]; any elements past the second are
                // ignored.
                area.add(new double[]{pontos.getJSONArray(j).getDouble(0), pontos.getJSONArray(j).getDouble(1)});
            }
            lista.add(new Campus(c.getInt("campusId"), c.getString("nomeCampus"), c.getString("telefoneGuarda"),
                    c.getDouble("latitude"), c.getDouble("longitude"), c.getInt("servicoPrefeitura"), area));
        }
        // The new list is built aside and swapped in only here, so a missing key or wrong type
        // throws JSONException and leaves the previous list intact.
        mListCampus = lista;
    }

    public Campus getCloserCampus(SingleLocationProvider.GPSCoordinates location) {
        return getCloserCampus(location.getLatitude(), location.getLongitude());
    }

    public Campus getCloserCampus(Location location) {
        return getCloserCampus(location.getLatitude(), location.getLongitude());
    }

    /**
     * O campus de centro mais próximo, ou null com a lista vazia.
     */
    private Campus getCloserCampus(double latitude, double longitude) {
        Campus maisProximo = null;
        // Starting at Float.MAX_VALUE makes the first campus the first candidate. The strict
        // comparison keeps the earlier campus on a tie, and an empty list returns null.
        float menorDistancia = Float.MAX_VALUE;
        float[] distancia = new float[1];
        for (Campus campus : mListCampus) {
            // distanceBetween writes the approximate distance in meters into distancia[0]; the one
            // array is reused for every campus.
            Location.distanceBetween(latitude, longitude, campus.getLatitude(), campus.getLongitude(), distancia);
            if (distancia[0] < menorDistancia) {
                menorDistancia = distancia[0];
                maisProximo = campus;
            }
        }
        return maisProximo;
    }

    /**
     * Se o ponto está dentro do polígono da área do campus (contagem de cruzamentos).
     */
    public boolean isInsideAreaCampus(Campus campus, SingleLocationProvider.GPSCoordinates location) {
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        List<double[]> area = campus.getArea();
        boolean dentro = false;
        // Walks each edge (j, i), with j the previous vertex, starting with the closing edge from
        // the last vertex to the first. With an empty area, j starts at -1 and the body never
        // runs, giving false.
        for (int i = 0, j = area.size() - 1; i < area.size(); j = i++) {
            double[] a = area.get(i);
            double[] b = area.get(j);
            // An edge counts only if it straddles the point's longitude, which also means the two
            // longitudes differ and the division is safe. Example: a square with corners at
            // latitudes 0 and 10 and longitudes 0 and 10, and the point (5, 5). Only the edges
            // along latitude 0 and latitude 10 straddle longitude 5, and only the one at 10 lies
            // above 5. The flag flips once, so the point is inside.
            if ((a[1] > lng) != (b[1] > lng) && lat < (b[0] - a[0]) * (lng - a[1]) / (b[1] - a[1]) + a[0]) {
                dentro = !dentro;
            }
        }
        return dentro;
    }

    /**
     * O campus em cuja área o usuário está, ou null fora de todas.
     */
    public Campus getCampusToRegistration(SingleLocationProvider.GPSCoordinates location) {
        // Returns the first campus in list order whose polygon holds the point, so overlapping
        // areas resolve to the earlier one.
        for (Campus campus : mListCampus) {
            if (isInsideAreaCampus(campus, location)) {
                return campus;
            }
        }
        return null;
    }

    public List<Desfibrilador> getListaDesfibriladores() {
        return mListaDesfibriladores;
    }

    public void setListaDesfibriladores(List<Desfibrilador> listaDesfibriladores) {
        mListaDesfibriladores = listaDesfibriladores;
    }

    public boolean isMonitoring() {
        return mMonitoring;
    }

    public void setMonitoring(boolean monitoring) {
        mMonitoring = monitoring;
    }

    public long getCountdownInterval() {
        return mCountdownInterval;
    }

    public void setCountdownInterval(long countdownInterval) {
        mCountdownInterval = countdownInterval;
    }

    public boolean isPermissaoReceberNotificacao() {
        return mPermissaoReceberNotificacao;
    }

    public void setPermissaoReceberNotificacao(boolean permissao) {
        mPermissaoReceberNotificacao = permissao;
    }

    public boolean isNovaMensagem() {
        return mNovaMensagem;
    }

    public void setNovaMensagem(boolean novaMensagem) {
        mNovaMensagem = novaMensagem;
    }

    public void setFirstTime(boolean firstTime) {
        mFirstTime = firstTime;
    }

    public void setServicoPrefeitura(int servicoPrefeitura) {
        mServicoPrefeitura = servicoPrefeitura;
    }

    public String getPathFileAudio() {
        return mPathFileAudio;
    }

    public void setPathFileAudio(String pathFileAudio) {
        mPathFileAudio = pathFileAudio;
    }

    public void clearAttachedFile() {
        mPathFileAudio = null;
    }

    public String obterUltimaConsultaNotificacao() {
        return mUltimaConsultaNotificacao;
    }

    public void salvarUltimaDataConsultaNotificacoes(String data) {
        mUltimaConsultaNotificacao = data;
    }

    public void salvarNotificacoesLidas(Set<String> notificacoesLidas) {
        // Stores a copy, so later changes to the caller's set do not reach the model; null clears
        // it.
        mNotificacoesLidas = notificacoesLidas == null ? null : new HashSet<String>(notificacoesLidas);
    }

    /**
     * Conjunto alterável dos códigos lidos; vazio quando nenhum foi salvo.
     */
    public Set<String> restaurarNotificacoesLidas() {
        // Creates and keeps an empty set when first needed, so the returned set is the stored one
        // and additions to it persist in memory.
        if (mNotificacoesLidas == null) {
            mNotificacoesLidas = new HashSet<String>();
        }
        return mNotificacoesLidas;
    }
}
