/*
 * Stand-in for the campus backend (the campus security web service, the notification service and
 * the university sign-in), used so the app runs here. It is not the real service: it keeps what the
 * app sends in memory and answers from that and from the data files in stubs/server/data.
 */
package campusstub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The HTTPS server. {@link #start()} binds 127.0.0.1 on a free port and sets the system property
 * "campus.server" to its address; the getters show what the server keeps, for tests.
 */
public final class CampusServer {

    private static final String KEYSTORE = System.getProperty("campus.keystore", "target/test.p12");
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
    private static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter HORA = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter DATA_HORA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String TOKEN_INVALIDO = "Token inválido";

    private static CampusServer instance;

    private final HttpsServer server;
    private final String url;
    private final OAuthProvider oauth;

    // Data files.
    private final Map<String, JsonObject> usuarios = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> campus = new LinkedHashMap<>();
    private final List<JsonObject> desfibriladores = new ArrayList<>();
    private final Map<Integer, String> nomesNatureza = new HashMap<>();
    private final List<List<Integer>> grupos = new ArrayList<>();
    private final Map<Integer, Integer> tiposSeguranca = new HashMap<>();
    private final List<Integer> tiposPrefeitura = new ArrayList<>();
    private final List<JsonObject> notificacoes = new ArrayList<>();
    private final Map<String, String> coresImagem = new HashMap<>();
    private final Map<String, byte[]> imagens = new ConcurrentHashMap<>();

    // What the app sends.
    private final List<Ocorrencia> ocorrencias = new CopyOnWriteArrayList<>();
    private final List<Ocorrencia> seed = new ArrayList<>();
    private final Map<String, JsonObject> alertas = new ConcurrentHashMap<>();
    private final Map<String, String> optIns = new ConcurrentHashMap<>();
    private final Map<String, String> inscricoes = new ConcurrentHashMap<>();
    private final AtomicInteger proximoId = new AtomicInteger(1001);

    /** One occurrence, from the seed file or from registrarOcorrencia. */
    private static final class Ocorrencia {
        String id;
        int campusId;
        int natureza;          // 0: a campus-service request, never listed on the map
        LocalDateTime quando;
        String latitude;
        String longitude;
        JsonObject recebido;   // the body received, with the server's fields added; null for seed
    }

    public static synchronized CampusServer start() {
        if (instance == null) {
            try {
                instance = new CampusServer();
            } catch (Exception e) {
                throw new IllegalStateException("campus stand-in server did not start: " + e, e);
            }
        }
        System.setProperty("campus.server", instance.url);
        return instance;
    }

    private CampusServer() throws Exception {
        carregarDados();
        oauth = new OAuthProvider(this, lerJson("oauth.json").getAsJsonObject());

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            ks.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "campus-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::atender);
        server.start();
        url = "https://127.0.0.1:" + server.getAddress().getPort();
    }

    // ---- API for tests ----

    public String url() {
        return url;
    }

    /** Forgets what the app sent (occurrences, alert states, opt-ins, subscriptions); tokens stay. */
    public void reset() {
        ocorrencias.clear();
        alertas.clear();
        optIns.clear();
        inscricoes.clear();
    }

    /**
     * The occurrences received through registrarOcorrencia, oldest first: each is the object the app
     * sent, plus "id", "dataOcorrencia", "horaOcorrencia" and "naturezaMapeada" (the natureza id it is
     * listed under, 0 for a campus-service request) and "naturezaNome".
     */
    public List<JsonObject> occurrences() {
        List<JsonObject> lista = new ArrayList<>();
        for (Ocorrencia o : ocorrencias) lista.add(o.recebido.deepCopy());
        return lista;
    }

    /** numeroUspUsuario -> the registrarEstadoAlerta body kept for that user. */
    public Map<String, JsonObject> alertStates() {
        Map<String, JsonObject> copia = new HashMap<>();
        alertas.forEach((k, v) -> copia.put(k, v.deepCopy()));
        return copia;
    }

    /** The alert state registered for that user, or null when there is none. */
    public JsonObject alertState(String numeroUspUsuario) {
        JsonObject estado = alertas.get(numeroUspUsuario);
        return estado == null ? null : estado.deepCopy();
    }

    /** loginUsuario -> "S" or "N", as last sent through registrarCapital. */
    public Map<String, String> optIns() {
        return new HashMap<>(optIns);
    }

    public String optIn(String loginUsuario) {
        return optIns.get(loginUsuario);
    }

    /** access token -> tokenNotificacao, as sent through subscribe. */
    public Map<String, String> subscriptions() {
        return new HashMap<>(inscricoes);
    }

    /** access token -> loginUsuario, for every token issued by the sign-in. */
    public Map<String, String> accessTokens() {
        return oauth.tokensAcesso();
    }

    // ---- data ----

    static JsonElement lerJson(String nome) throws IOException {
        InputStream in = CampusServer.class.getResourceAsStream("/stubdata/" + nome);
        if (in == null) {
            Path arquivo = Paths.get("stubs", "server", "data", nome);
            if (!Files.exists(arquivo)) throw new IOException("data file not found: " + nome);
            in = Files.newInputStream(arquivo);
        }
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r);
        }
    }

    private void carregarDados() throws IOException {
        for (JsonElement e : lerJson("usuarios.json").getAsJsonArray()) {
            JsonObject u = e.getAsJsonObject();
            usuarios.put(u.get("loginUsuario").getAsString(), u);
        }
        for (JsonElement e : lerJson("campus.json").getAsJsonArray()) {
            JsonObject c = e.getAsJsonObject();
            campus.put(c.get("campusId").getAsInt(), c);
        }
        for (JsonElement e : lerJson("desfibriladores.json").getAsJsonArray()) {
            desfibriladores.add(e.getAsJsonObject());
        }

        JsonObject naturezas = lerJson("naturezas.json").getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : naturezas.getAsJsonObject("nomes").entrySet()) {
            nomesNatureza.put(Integer.valueOf(e.getKey()), e.getValue().getAsString());
        }
        for (JsonElement g : naturezas.getAsJsonArray("grupos")) {
            List<Integer> ids = new ArrayList<>();
            for (JsonElement id : g.getAsJsonObject().getAsJsonArray("naturezas")) ids.add(id.getAsInt());
            grupos.add(ids);
        }
        for (Map.Entry<String, JsonElement> e : naturezas.getAsJsonObject("tiposSeguranca").entrySet()) {
            tiposSeguranca.put(Integer.valueOf(e.getKey()), e.getValue().getAsInt());
        }
        for (JsonElement t : naturezas.getAsJsonArray("tiposPrefeitura")) tiposPrefeitura.add(t.getAsInt());

        // Dates are days or hours before now, so the period filters and "new" marks keep working.
        LocalDateTime agora = LocalDateTime.now().withNano(0);
        for (JsonElement e : lerJson("ocorrencias.json").getAsJsonArray()) {
            JsonObject s = e.getAsJsonObject();
            Ocorrencia o = new Ocorrencia();
            o.id = s.get("id").getAsString();
            o.campusId = s.get("campusId").getAsInt();
            o.natureza = s.get("naturezaId").getAsInt();
            o.quando = agora.toLocalDate().minusDays(s.get("diasAtras").getAsLong())
                    .atTime(LocalTime.parse(s.get("hora").getAsString()));
            o.latitude = s.get("latitude").getAsString();
            o.longitude = s.get("longitude").getAsString();
            seed.add(o);
        }
        for (JsonElement e : lerJson("notificacoes.json").getAsJsonArray()) {
            JsonObject n = e.getAsJsonObject();
            JsonObject saida = new JsonObject();
            for (String campo : new String[]{"codntfapp", "titntfapp", "subtitntfapp", "txtntfapp", "hasaceimg", "urlpgnntfapp"}) {
                if (n.has(campo)) saida.add(campo, n.get(campo));
            }
            saida.addProperty("dtaenv", agora.minusHours(n.get("horasAtras").getAsLong()).format(DATA_HORA));
            notificacoes.add(saida);
            if (n.has("hasaceimg") && !n.get("hasaceimg").isJsonNull()) {
                coresImagem.put(n.get("hasaceimg").getAsString(),
                        n.has("corImagem") ? n.get("corImagem").getAsString() : "#808080");
            }
        }
        notificacoes.sort(Comparator.comparing((JsonObject n) -> n.get("dtaenv").getAsString()).reversed());
    }

    JsonObject usuario(String login) {
        return login == null ? null : usuarios.get(login);
    }

    // ---- HTTP ----

    private void atender(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/wsusuario/oauth/")) {
                oauth.atender(ex, path.substring("/wsusuario/oauth/".length()));
            } else if (path.equals("/mobile/politica_privacidade/app.jsp")) {
                politica(ex);
            } else if (path.startsWith("/wsseguranca/") || path.startsWith("/wsnotificacao/")) {
                String chave = ex.getRequestHeaders().getFirst("DEV-USP-MOBILE");
                if (chave == null || chave.trim().isEmpty()) {
                    enviar(ex, 403, "text/plain; charset=utf-8", "Acesso negado".getBytes(StandardCharsets.UTF_8));
                } else if (path.startsWith("/wsnotificacao/imagem/")) {
                    imagem(ex, URLDecoder.decode(path.substring("/wsnotificacao/imagem/".length()), "UTF-8"));
                } else {
                    servico(ex, path);
                }
            } else {
                enviar(ex, 404, "text/plain; charset=utf-8", "Não encontrado".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                enviar(ex, 500, "text/plain; charset=utf-8", "Erro interno".getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    static byte[] lerCorpo(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void enviar(HttpExchange ex, int status, String tipo, byte[] corpo) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(status, corpo.length == 0 ? -1 : corpo.length);
        if (corpo.length > 0) ex.getResponseBody().write(corpo);
    }

    static void enviarJson(HttpExchange ex, JsonElement json) throws IOException {
        enviar(ex, 200, "application/json; charset=utf-8", new Gson().toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private void servico(HttpExchange ex, String path) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            enviar(ex, 405, "text/plain; charset=utf-8", "Use POST".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject corpo;
        try {
            corpo = JsonParser.parseString(new String(lerCorpo(ex), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            enviar(ex, 400, "text/plain; charset=utf-8", "JSON inválido".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String nome = path.substring(path.indexOf('/', 1) + 1);
        JsonElement resposta;
        if (path.startsWith("/wsseguranca/")) {
            JsonObject p = corpo.get(nome) != null && corpo.get(nome).isJsonObject() ? corpo.getAsJsonObject(nome) : null;
            switch (nome) {
                case "registrarOcorrencia": resposta = registrarOcorrencia(p); break;
                case "listarOcorrencias": resposta = listarOcorrencias(p); break;
                case "listarDesfibriladores": resposta = listarDesfibriladores(p); break;
                case "registrarEstadoAlerta": resposta = registrarEstadoAlerta(p); break;
                case "cancelarEstadoAlerta": resposta = cancelarEstadoAlerta(p); break;
                case "listarCampus": resposta = listarCampus(p); break;
                default: resposta = null;
            }
        } else {
            switch (nome) {
                case "subscribe": resposta = subscribe(corpo); break;
                case "obterNotificacoes": resposta = obterNotificacoes(corpo); break;
                case "registrarCapital": resposta = registrarCapital(corpo); break;
                default: resposta = null;
            }
        }
        if (resposta == null) {
            enviar(ex, 404, "text/plain; charset=utf-8", "Serviço desconhecido".getBytes(StandardCharsets.UTF_8));
        } else {
            enviarJson(ex, resposta);
        }
    }

    // ---- small JSON helpers ----

    private static String texto(JsonObject o, String campo) {
        if (o == null) return null;
        JsonElement e = o.get(campo);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static Integer inteiro(JsonObject o, String campo) {
        try {
            String t = texto(o, campo);
            return t == null ? null : Integer.valueOf(t.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean numero(String t) {
        try {
            Double.parseDouble(t);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static JsonObject status(String chave, String status, String mensagem) {
        JsonObject dentro = new JsonObject();
        dentro.addProperty("status", status);
        dentro.addProperty("mensagem", mensagem);
        JsonObject fora = new JsonObject();
        fora.add(chave, dentro);
        return fora;
    }

    private static JsonObject erro(String mensagem) {
        JsonObject o = new JsonObject();
        o.addProperty("erro", true);
        o.addProperty("mensagemErro", mensagem);
        return o;
    }

    private static JsonObject semErro() {
        JsonObject o = new JsonObject();
        o.addProperty("erro", false);
        return o;
    }

    private String login(JsonObject p) {
        return oauth.loginDoToken(texto(p, "token"));
    }

    // ---- wsseguranca ----

    private JsonObject registrarOcorrencia(JsonObject p) {
        final String k = "registrarOcorrencia";
        if (p == null) return status(k, "Erro", "Requisição inválida");
        if (login(p) == null) return status(k, "Erro", TOKEN_INVALIDO);
        Integer campusId = inteiro(p, "campusId");
        if (campusId == null || !campus.containsKey(campusId)) return status(k, "Erro", "Campus desconhecido");
        Integer tipo = inteiro(p, "naturezaId");
        if (tipo == null || !(tiposSeguranca.containsKey(tipo) || tiposPrefeitura.contains(tipo))) {
            return status(k, "Erro", "Tipo de ocorrência desconhecido");
        }
        String lat = texto(p, "latitude");
        String lng = texto(p, "longitude");
        if (!numero(lat) || !numero(lng)) return status(k, "Erro", "Localização inválida");

        Ocorrencia o = new Ocorrencia();
        o.id = String.valueOf(proximoId.getAndIncrement());
        o.campusId = campusId;
        o.natureza = tiposSeguranca.getOrDefault(tipo, 0);
        o.quando = LocalDateTime.now().withNano(0);
        o.latitude = lat;
        o.longitude = lng;
        o.recebido = p.deepCopy();
        o.recebido.addProperty("id", o.id);
        o.recebido.addProperty("dataOcorrencia", o.quando.format(DATA));
        o.recebido.addProperty("horaOcorrencia", o.quando.format(HORA));
        o.recebido.addProperty("naturezaMapeada", o.natureza);
        o.recebido.addProperty("naturezaNome", nome(o.natureza, tipo));
        ocorrencias.add(o);
        return status(k, "Sucesso", "Ocorrência registrada com o número " + o.id + ".");
    }

    private String nome(int natureza, int tipo) {
        if (natureza != 0) return nomesNatureza.getOrDefault(natureza, "Ocorrência");
        return "Serviço do campus (tipo " + tipo + ")";
    }

    private JsonObject listarOcorrencias(JsonObject p) {
        final String k = "listarOcorrencias";
        if (p == null) return status(k, "Erro", "Requisição inválida");
        if (login(p) == null) return status(k, "Erro", TOKEN_INVALIDO);
        Integer campusId = inteiro(p, "campusId");
        if (campusId == null || !campus.containsKey(campusId)) return status(k, "Erro", "Campus desconhecido");
        Integer dias = inteiro(p, "intervaloDias");
        if (dias == null || dias <= 0) return status(k, "Erro", "Intervalo de dias inválido");
        JsonElement flags = p.get("naturezaId");
        if (flags == null || !flags.isJsonArray() || flags.getAsJsonArray().size() != grupos.size()) {
            return status(k, "Erro", "Lista de naturezas inválida");
        }
        List<Integer> escolhidas = new ArrayList<>();
        for (int i = 0; i < grupos.size(); i++) {
            JsonElement f = flags.getAsJsonArray().get(i);
            if (f.isJsonPrimitive() && f.getAsJsonPrimitive().isBoolean() && f.getAsBoolean()) {
                escolhidas.addAll(grupos.get(i));
            }
        }

        LocalDate hoje = LocalDate.now();
        List<Ocorrencia> todas = new ArrayList<>(seed);
        todas.addAll(ocorrencias);
        List<Ocorrencia> achadas = new ArrayList<>();
        for (Ocorrencia o : todas) {
            long idade = ChronoUnit.DAYS.between(o.quando.toLocalDate(), hoje);
            if (o.campusId == campusId && o.natureza != 0 && escolhidas.contains(o.natureza)
                    && idade >= 0 && idade <= dias) {
                achadas.add(o);
            }
        }
        achadas.sort(Comparator.comparing((Ocorrencia o) -> o.quando).reversed());

        JsonArray lista = new JsonArray();
        for (Ocorrencia o : achadas) {
            JsonObject j = new JsonObject();
            j.addProperty("id", o.id);
            j.addProperty("dataOcorrencia", o.quando.format(DATA));
            j.addProperty("horaOcorrencia", o.quando.format(HORA));
            j.addProperty("latitude", o.latitude);
            j.addProperty("longitude", o.longitude);
            j.addProperty("naturezaNome", nomesNatureza.getOrDefault(o.natureza, "Ocorrência"));
            j.addProperty("naturezaId", String.valueOf(o.natureza));
            lista.add(j);
        }
        JsonObject dentro = new JsonObject();
        dentro.addProperty("numeroDeOcorrencias", String.valueOf(lista.size()));
        dentro.add("ocorrencias", lista);
        JsonObject fora = new JsonObject();
        fora.add(k, dentro);
        return fora;
    }

    private JsonObject aviso(String chave, String mensagem) {
        JsonObject dentro = new JsonObject();
        dentro.addProperty("mensagem", mensagem);
        JsonObject fora = new JsonObject();
        fora.add(chave, dentro);
        return fora;
    }

    private JsonObject listarDesfibriladores(JsonObject p) {
        final String k = "listarDesfibriladores";
        if (p == null) return aviso(k, "Requisição inválida");
        if (login(p) == null) return aviso(k, TOKEN_INVALIDO);
        Integer campusId = inteiro(p, "campusId");
        if (campusId == null || !campus.containsKey(campusId)) return aviso(k, "Campus desconhecido");
        JsonArray lista = new JsonArray();
        for (JsonObject d : desfibriladores) {
            if (d.get("campusId").getAsInt() != campusId) continue;
            JsonObject j = new JsonObject();
            j.addProperty("id", d.get("id").getAsInt());
            j.addProperty("textoLocal", d.get("textoLocal").getAsString());
            j.addProperty("latitude", d.get("latitude").getAsString());
            j.addProperty("longitude", d.get("longitude").getAsString());
            j.addProperty("campusId", campusId);
            lista.add(j);
        }
        if (lista.size() == 0) {
            return aviso(k, "Não há desfibriladores cadastrados no campus " + campus.get(campusId).get("nomeCampus").getAsString() + ".");
        }
        JsonObject fora = new JsonObject();
        fora.add(k, lista);
        return fora;
    }

    private JsonObject registrarEstadoAlerta(JsonObject p) {
        final String k = "registrarEstadoAlerta";
        if (p == null) return status(k, "Erro", "Requisição inválida");
        if (login(p) == null) return status(k, "Erro", TOKEN_INVALIDO);
        String numeroUsp = texto(p, "numeroUspUsuario");
        if (numeroUsp == null || numeroUsp.isEmpty()) return status(k, "Erro", "Usuário não informado");
        Integer campusId = inteiro(p, "campusId");
        if (campusId == null || !campus.containsKey(campusId)) return status(k, "Erro", "Campus desconhecido");
        Integer minutos = inteiro(p, "tempoAlerta");
        if (minutos == null || minutos <= 0) return status(k, "Erro", "Tempo de alerta inválido");
        if (!numero(texto(p, "latitude")) || !numero(texto(p, "longitude"))) return status(k, "Erro", "Localização inválida");
        JsonObject estado = p.deepCopy();
        estado.addProperty("dataRegistro", LocalDateTime.now().withNano(0).format(DATA_HORA));
        alertas.put(numeroUsp, estado);
        return status(k, "Sucesso", "Estado de alerta registrado por " + minutos + (minutos == 1 ? " minuto." : " minutos."));
    }

    private JsonObject cancelarEstadoAlerta(JsonObject p) {
        final String k = "cancelarEstadoAlerta";
        if (p == null) return status(k, "Erro", "Requisição inválida");
        if (login(p) == null) return status(k, "Erro", TOKEN_INVALIDO);
        String numeroUsp = texto(p, "numeroUspUsuario");
        if (numeroUsp == null || alertas.remove(numeroUsp) == null) {
            return status(k, "Erro", "Não há estado de alerta registrado para este usuário.");
        }
        return status(k, "Sucesso", "Estado de alerta cancelado.");
    }

    private JsonObject listarCampus(JsonObject p) {
        final String k = "listarCampus";
        if (p == null) return status(k, "Erro", "Requisição inválida");
        if (login(p) == null) return status(k, "Erro", TOKEN_INVALIDO);
        JsonArray lista = new JsonArray();
        for (JsonObject c : campus.values()) lista.add(c.deepCopy());
        JsonObject fora = new JsonObject();
        fora.add(k, lista);
        return fora;
    }

    // ---- wsnotificacao ----

    private JsonObject checarApp(JsonObject corpo) {
        if (oauth.loginDoToken(texto(corpo, "token")) == null) return erro(TOKEN_INVALIDO);
        if (!"AppCampus".equals(texto(corpo, "app"))) return erro("Aplicativo desconhecido");
        return null;
    }

    private JsonObject subscribe(JsonObject corpo) {
        JsonObject recusa = checarApp(corpo);
        if (recusa != null) return recusa;
        String tokenNotificacao = texto(corpo, "tokenNotificacao");
        if (tokenNotificacao == null || tokenNotificacao.isEmpty()) return erro("Token de notificação não informado");
        inscricoes.put(texto(corpo, "token"), tokenNotificacao);
        return semErro();
    }

    private JsonObject obterNotificacoes(JsonObject corpo) {
        JsonObject recusa = checarApp(corpo);
        if (recusa != null) return recusa;
        JsonArray lista = new JsonArray();
        for (JsonObject n : notificacoes) lista.add(n.deepCopy());
        JsonObject o = semErro();
        o.add("notificacoes", lista);
        return o;
    }

    private JsonObject registrarCapital(JsonObject corpo) {
        JsonObject recusa = checarApp(corpo);
        if (recusa != null) return recusa;
        String receber = texto(corpo, "receber");
        if (!"S".equals(receber) && !"N".equals(receber)) return erro("Opção inválida: use S ou N");
        optIns.put(oauth.loginDoToken(texto(corpo, "token")), receber);
        return semErro();
    }

    private void imagem(HttpExchange ex, String nome) throws IOException {
        String cor = coresImagem.get(nome);
        if (cor == null || !("GET".equals(ex.getRequestMethod()) || "HEAD".equals(ex.getRequestMethod()))) {
            enviar(ex, 404, "text/plain; charset=utf-8", "Imagem não encontrada".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] png = imagens.computeIfAbsent(nome, n -> png(cor));
        ex.getResponseHeaders().set("Content-Type", "image/png");
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(200, -1);
        } else {
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
        }
    }

    /** A 64x64 PNG of one colour ("#RRGGBB"). */
    private static byte[] png(String cor) {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        int rgb = Integer.parseInt(cor.substring(1), 16);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private void politica(HttpExchange ex) throws IOException {
        String html = "<!DOCTYPE html>\n<html lang=\"pt-BR\"><head><meta charset=\"utf-8\">"
                + "<title>Política de Privacidade - Campus USP</title></head><body>\n"
                + "<h1>Política de Privacidade</h1>\n"
                + "<p>O aplicativo Campus USP usa o seu número USP, nome, e-mail e telefone para identificar as "
                + "ocorrências que você registra junto à Guarda Universitária.</p>\n"
                + "<p>A sua localização é enviada somente ao registrar uma ocorrência ou ao entrar em alerta, e "
                + "o áudio gravado acompanha apenas a ocorrência a que foi anexado.</p>\n"
                + "<p>As notificações são enviadas somente a quem optou por recebê-las.</p>\n"
                + "</body></html>\n";
        enviar(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
