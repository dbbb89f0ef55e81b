package login;

import com.eltador.vzw.optin.parser.TokenLoginClient$ResultCode;

/**
 * Receives the outcome of a LoginSession: a token, or the code telling why none came.
 */
public interface LoginObserver {
    void onSuccess(String token);
    void onFailure(TokenLoginClient$ResultCode code, Throwable error);
}
