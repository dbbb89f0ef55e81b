/*
 * Pairs a result and a request, storing copies made by their copy constructors rather than the
 * caller's objects; a null argument yields an empty copy, not null.
 */
package login;

public final class RequestPair {
    public TokenRequest request;
    public ResultInfo result;

    public RequestPair (ResultInfo result, TokenRequest request) {
        this.result = new ResultInfo(result);
        this.request = new TokenRequest(request);
    }
}
