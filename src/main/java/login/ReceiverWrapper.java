package login;

final class ReceiverWrapper implements ImsStateObserver {
    private final ImsStateObserver receiver;
    final LoginSession session;

    /**
     * Rejects a null observer here, so receiver is never null afterwards.
     */
    ReceiverWrapper(LoginSession tokenManager, ImsStateObserver imsStateObserver) {
        this.session = tokenManager;
        if (imsStateObserver != null) {
            this.receiver = imsStateObserver;
        } else {
            throw new IllegalArgumentException("client receiver cannot be null");
        }
    }
}
