/*
 * Plain bundle of a login's client key, token, request, result and address, plus a history list
 * visible only within the package.
 */
package login;

import java.util.ArrayList;

public final class LoginRequest {
    public String clientKey;
    public String token;
    public TokenRequest request;
    public ResultInfo result;
    public Address address;

    ArrayList history = new ArrayList<>();
}
