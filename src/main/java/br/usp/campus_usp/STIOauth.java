/*
 * Configures Scribe's OAuth 1.0a API with server endpoints under DataAccess.BASE: request token,
 * access token, and user authorization with the request token appended as the oauth_token
 * parameter. SSL repeats the two token endpoints, Authorize inherits them unchanged, and
 * Authenticate also overrides the authorization URL.
 */
package br.usp.campus_usp;

import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.Token;

public class STIOauth extends DefaultApi10a
{
    @Override
    public String getAuthorizationUrl(Token requestToken) {
        // The %s placeholder receives the request token string before the user is sent to
        // authorize it.
        return String.format(DataAccess.BASE + "/wsusuario/oauth/authorize?oauth_token=%s", requestToken.getToken());
    }

    @Override
    public String getAccessTokenEndpoint() {
        return DataAccess.BASE + "/wsusuario/oauth/access_token";
    }

    @Override
    public String getRequestTokenEndpoint() {
        return DataAccess.BASE + "/wsusuario/oauth/request_token";
    }

    //Classes para clichês de ifs
    public static class Authenticate extends SSL {
        private static final String AUTHENTICATE_URL = "";
        @Override
        public String getAuthorizationUrl(Token requestToken) {
            return String.format("", requestToken.getToken());
        }
    }

    public static class Authorize extends SSL{}

    public static class SSL extends STIOauth{
        @Override
        public String getAccessTokenEndpoint() {
            return DataAccess.BASE + "/wsusuario/oauth/access_token";
        }
        @Override
        public String getRequestTokenEndpoint() {
            return DataAccess.BASE + "/wsusuario/oauth/request_token";
        }
    }
}
