package client;

import login.RequestPair;
import login.ResultInfo;

/**
 * Receives the E911 address server's answers, on the thread that made the request.
 */
public interface AddressResponseListener {
    void onQueryAddressResponse(RequestPair requestPair);
    void onAddUpdateAddressResponse(ResultInfo resultInfo);
    void onNetworkError(int errorCode);
}
