/*
 * Unchangeable outcome of a login attempt: a result code, plus a token on success or an error on
 * failure, either of which may be null. The code field is package-visible as well as exposed
 * through its getter.
 */
package login;

import com.eltador.vzw.optin.parser.TokenLoginClient$ResultCode;

public final class LoginResult {
    final TokenLoginClient$ResultCode code;
    private final String token;
    private final Throwable error;

    LoginResult(TokenLoginClient$ResultCode code, String token, Throwable error) {
        this.code = code;
        this.token = token;
        this.error = error;
    }

    public final Throwable getError() {
        return this.error;
    }

    public final TokenLoginClient$ResultCode getCode() {
        return this.code;
    }

    public final String getToken() {
        return this.token;
    }
}
