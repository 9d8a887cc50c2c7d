/*
 * Stand-in for the campus backend (here: the university's OAuth 1.0a sign-in), used so the app runs
 * here. It is not the real provider: users and the consumer key come from stubs/server/data.
 */
package campusstub;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OAuth 1.0a provider with HMAC-SHA1 signatures in the Authorization header (as Scribe 1.3.7 sends
 * them): request_token, authorize (an HTML form a browser or a test posts to), access_token, and
 * usuariousp, the signed call that gives the signed-in user's data.
 */
final class OAuthProvider {

    private static final Pattern PARAMETRO = Pattern.compile("([A-Za-z0-9_]+)\\s*=\\s*\"([^\"]*)\"");

    private final CampusServer servidor;
    private final String consumerKey;
    private final String consumerSecret;
    private final SecureRandom random = new SecureRandom();

    /** A request token between request_token and access_token. */
    private static final class Pedido {
        final String segredo;
        final String callback;
        volatile String login;       // set when the user approves
        volatile String verificador;

        Pedido(String segredo, String callback) {
            this.segredo = segredo;
            this.callback = callback;
        }
    }

    private final Map<String, Pedido> pedidos = new ConcurrentHashMap<>();
    private final Map<String, String> segredosAcesso = new ConcurrentHashMap<>();
    private final Map<String, String> loginsAcesso = new ConcurrentHashMap<>();

    /** Thrown when a request is refused; the reply is 401 with the problem as text. */
    private static final class Recusa extends Exception {
        private static final long serialVersionUID = 1L;

        Recusa(String problema) {
            super(problema);
        }
    }

    OAuthProvider(CampusServer servidor, JsonObject config) {
        this.servidor = servidor;
        this.consumerKey = config.get("consumerKey").getAsString();
        this.consumerSecret = config.get("consumerSecret").getAsString();
    }

    String loginDoToken(String token) {
        return token == null ? null : loginsAcesso.get(token);
    }

    Map<String, String> tokensAcesso() {
        return new HashMap<>(loginsAcesso);
    }

    void atender(HttpExchange ex, String acao) throws IOException {
        byte[] corpo = CampusServer.lerCorpo(ex);
        try {
            switch (acao) {
                case "request_token": requestToken(ex, corpo); break;
                case "authorize": autorizar(ex, corpo); break;
                case "access_token": accessToken(ex, corpo); break;
                case "usuariousp": usuario(ex, corpo); break;
                default: texto(ex, 404, "Não encontrado");
            }
        } catch (Recusa r) {
            texto(ex, 401, "oauth_problem=" + r.getMessage());
        }
    }

    // ---- endpoints ----

    private void requestToken(HttpExchange ex, byte[] corpo) throws IOException, Recusa {
        Map<String, String> oauth = verificar(ex, corpo, null);
        String callback = oauth.get("oauth_callback");
        if (callback == null || callback.isEmpty()) throw new Recusa("parameter_absent&oauth_parameters_absent=oauth_callback");
        String token = aleatorio(20);
        String segredo = aleatorio(20);
        pedidos.put(token, new Pedido(segredo, callback));
        texto(ex, 200, "oauth_token=" + enc(token) + "&oauth_token_secret=" + enc(segredo) + "&oauth_callback_confirmed=true",
                "application/x-www-form-urlencoded");
    }

    private void autorizar(HttpExchange ex, byte[] corpo) throws IOException {
        if ("GET".equals(ex.getRequestMethod())) {
            String token = parametros(ex.getRequestURI().getRawQuery()).get("oauth_token");
            if (token == null || !pedidos.containsKey(token)) {
                pagina(ex, 400, "<p>Pedido de autorização desconhecido ou vencido.</p>");
                return;
            }
            pagina(ex, 200, "<h1>Entrar com a sua conta USP</h1>\n"
                    + "<form method=\"post\" action=\"authorize\">\n"
                    + "<input type=\"hidden\" name=\"oauth_token\" value=\"" + html(token) + "\">\n"
                    + "<p><label>Número USP <input name=\"loginUsuario\"></label></p>\n"
                    + "<p><label>Senha <input type=\"password\" name=\"senha\"></label></p>\n"
                    + "<p><button type=\"submit\">Autorizar</button></p>\n"
                    + "</form>");
            return;
        }
        if (!"POST".equals(ex.getRequestMethod())) {
            texto(ex, 405, "Use GET ou POST");
            return;
        }
        Map<String, String> form = parametros(new String(corpo, StandardCharsets.UTF_8));
        String token = form.get("oauth_token");
        Pedido pedido = token == null ? null : pedidos.get(token);
        if (pedido == null) {
            pagina(ex, 400, "<p>Pedido de autorização desconhecido ou vencido.</p>");
            return;
        }
        String login = form.get("loginUsuario");
        JsonObject usuario = servidor.usuario(login == null ? null : login.trim());
        String destino = pedido.callback + (pedido.callback.contains("?") ? "&" : "?") + "oauth_token=" + enc(token);
        if (usuario != null && usuario.get("senha").getAsString().equals(form.get("senha"))) {
            pedido.login = usuario.get("loginUsuario").getAsString();
            pedido.verificador = aleatorio(10);
            destino += "&oauth_verifier=" + enc(pedido.verificador);
        } else {
            pedidos.remove(token);
            destino += "&denied=" + enc(token);
        }
        ex.getResponseHeaders().set("Location", destino);
        ex.sendResponseHeaders(302, -1);
    }

    private void accessToken(HttpExchange ex, byte[] corpo) throws IOException, Recusa {
        String token = oauthDoCabecalho(ex).get("oauth_token");
        Pedido pedido = token == null ? null : pedidos.get(token);
        if (pedido == null) throw new Recusa("token_rejected");
        Map<String, String> oauth = verificar(ex, corpo, pedido.segredo);
        if (pedido.login == null || pedido.verificador == null) throw new Recusa("permission_unknown");
        if (!pedido.verificador.equals(oauth.get("oauth_verifier"))) throw new Recusa("verifier_invalid");
        pedidos.remove(token);
        String acesso = aleatorio(20);
        String segredo = aleatorio(20);
        segredosAcesso.put(acesso, segredo);
        loginsAcesso.put(acesso, pedido.login);
        texto(ex, 200, "oauth_token=" + enc(acesso) + "&oauth_token_secret=" + enc(segredo), "application/x-www-form-urlencoded");
    }

    private void usuario(HttpExchange ex, byte[] corpo) throws IOException, Recusa {
        String token = oauthDoCabecalho(ex).get("oauth_token");
        String segredo = token == null ? null : segredosAcesso.get(token);
        if (segredo == null) throw new Recusa("token_rejected");
        verificar(ex, corpo, segredo);
        JsonObject u = servidor.usuario(loginsAcesso.get(token));
        JsonObject resposta = new JsonObject();
        resposta.addProperty("loginUsuario", u.get("loginUsuario").getAsString());
        resposta.addProperty("nomeUsuario", u.get("nomeUsuario").getAsString());
        resposta.addProperty("emailPrincipalUsuario", u.get("emailPrincipalUsuario").getAsString());
        CampusServer.enviarJson(ex, resposta);
    }

    // ---- signatures ----

    private static Map<String, String> oauthDoCabecalho(HttpExchange ex) {
        Map<String, String> oauth = new LinkedHashMap<>();
        String cabecalho = ex.getRequestHeaders().getFirst("Authorization");
        if (cabecalho == null || !cabecalho.regionMatches(true, 0, "OAuth ", 0, 6)) return oauth;
        Matcher m = PARAMETRO.matcher(cabecalho.substring(6));
        while (m.find()) {
            if (m.group(1).equals("realm")) continue;
            oauth.put(m.group(1), dec(m.group(2)));
        }
        return oauth;
    }

    /**
     * Checks the consumer key and the HMAC-SHA1 signature of the request (tokenSecret null: no
     * token yet) and gives the oauth_* parameters of its Authorization header.
     */
    private Map<String, String> verificar(HttpExchange ex, byte[] corpo, String tokenSecret) throws Recusa {
        Map<String, String> oauth = oauthDoCabecalho(ex);
        if (oauth.isEmpty()) throw new Recusa("parameter_absent&oauth_parameters_absent=Authorization");
        // oauth_timestamp and oauth_nonce only have to be present: their values are never checked,
        // so a request with an old timestamp or a nonce already used is accepted here, unlike
        // OAuth 1.0a, which has the server refuse a nonce, timestamp and token combination it has
        // already seen.
        for (String p : new String[]{"oauth_consumer_key", "oauth_signature_method", "oauth_signature", "oauth_timestamp", "oauth_nonce"}) {
            if (!oauth.containsKey(p)) throw new Recusa("parameter_absent&oauth_parameters_absent=" + p);
        }
        if (!consumerKey.equals(oauth.get("oauth_consumer_key"))) throw new Recusa("consumer_key_unknown");
        if (!"HMAC-SHA1".equals(oauth.get("oauth_signature_method"))) throw new Recusa("signature_method_rejected");
        if (oauth.containsKey("oauth_version") && !"1.0".equals(oauth.get("oauth_version"))) throw new Recusa("version_rejected");
        if (tokenSecret != null && !oauth.containsKey("oauth_token")) throw new Recusa("parameter_absent&oauth_parameters_absent=oauth_token");

        List<String[]> pares = new ArrayList<>();
        for (Map.Entry<String, String> e : oauth.entrySet()) {
            if (!e.getKey().equals("oauth_signature")) pares.add(new String[]{enc(e.getKey()), enc(e.getValue())});
        }
        adicionar(pares, ex.getRequestURI().getRawQuery());
        String tipo = ex.getRequestHeaders().getFirst("Content-Type");
        if (tipo != null && tipo.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            adicionar(pares, new String(corpo, StandardCharsets.UTF_8));
        }
        pares.sort((a, b) -> a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]));
        StringBuilder normalizados = new StringBuilder();
        for (String[] p : pares) {
            if (normalizados.length() > 0) normalizados.append('&');
            normalizados.append(p[0]).append('=').append(p[1]);
        }

        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = "127.0.0.1:" + ex.getLocalAddress().getPort();
        host = host.toLowerCase();
        if (host.endsWith(":443")) host = host.substring(0, host.length() - 4);
        String urlBase = "https://" + host + ex.getRequestURI().getRawPath();
        String base = ex.getRequestMethod().toUpperCase() + "&" + enc(urlBase) + "&" + enc(normalizados.toString());

        String esperada = hmacSha1(enc(consumerSecret) + "&" + enc(tokenSecret == null ? "" : tokenSecret), base);
        if (!MessageDigest.isEqual(esperada.getBytes(StandardCharsets.UTF_8), oauth.get("oauth_signature").getBytes(StandardCharsets.UTF_8))) {
            throw new Recusa("signature_invalid");
        }
        return oauth;
    }

    private static void adicionar(List<String[]> pares, String formulario) {
        if (formulario == null || formulario.isEmpty()) return;
        for (String par : formulario.split("&")) {
            if (par.isEmpty()) continue;
            int i = par.indexOf('=');
            String k = dec(i < 0 ? par : par.substring(0, i));
            String v = i < 0 ? "" : dec(par.substring(i + 1));
            pares.add(new String[]{enc(k), enc(v)});
        }
    }

    private static String hmacSha1(String chave, String texto) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(chave.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(texto.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- small helpers ----

    /** RFC 3986 percent-encoding, as OAuth 1.0a wants it. */
    static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    static Map<String, String> parametros(String formulario) {
        Map<String, String> mapa = new LinkedHashMap<>();
        if (formulario == null) return mapa;
        for (String par : formulario.split("&")) {
            if (par.isEmpty()) continue;
            int i = par.indexOf('=');
            mapa.put(dec(i < 0 ? par : par.substring(0, i)), i < 0 ? "" : dec(par.substring(i + 1)));
        }
        return mapa;
    }

    private String aleatorio(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void texto(HttpExchange ex, int status, String texto) throws IOException {
        texto(ex, status, texto, "text/plain; charset=utf-8");
    }

    private static void texto(HttpExchange ex, int status, String texto, String tipo) throws IOException {
        CampusServer.enviar(ex, status, tipo, texto.getBytes(StandardCharsets.UTF_8));
    }

    private static void pagina(HttpExchange ex, int status, String conteudo) throws IOException {
        String html = "<!DOCTYPE html>\n<html lang=\"pt-BR\"><head><meta charset=\"utf-8\">"
                + "<title>Autorização - Campus USP</title></head><body>\n" + conteudo + "\n</body></html>\n";
        CampusServer.enviar(ex, status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
