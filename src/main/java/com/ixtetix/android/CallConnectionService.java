/*
 * A Telecom ConnectionService that hands each new call connection to the CallTelecom controller
 * found from the request. Without a controller it returns a connection that has already failed
 * with an ERROR cause. Failed creations are passed to that controller's fail method, and focus
 * changes are forwarded to CallTelecom.serviceFocus.
 */
package com.ixtetix.android;

import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;

public final class CallConnectionService extends ConnectionService {
    private Connection create(ConnectionRequest request, boolean incoming) {
        CallTelecom controller = CallTelecom.find(request);
        return controller == null ? Connection.createFailedConnection(new DisconnectCause(DisconnectCause.ERROR)) : controller.accept(request, incoming);
    }
    @Override public Connection onCreateIncomingConnection(PhoneAccountHandle account, ConnectionRequest request) { return create(request, true); }
    @Override public Connection onCreateOutgoingConnection(PhoneAccountHandle account, ConnectionRequest request) { return create(request, false); }
    @Override public void onCreateIncomingConnectionFailed(PhoneAccountHandle account, ConnectionRequest request) { failed(request); }
    @Override public void onCreateOutgoingConnectionFailed(PhoneAccountHandle account, ConnectionRequest request) { failed(request); }
    /**
     * Does nothing when no controller matches the request, as there is no call to report to.
     */
    void failed(ConnectionRequest request) {
        CallTelecom controller = CallTelecom.find(request);
        if (controller != null) controller.fail("Android не разрешил звонок: возможно, уже идёт другой разговор");
    }
    @Override public void onConnectionServiceFocusGained() { CallTelecom.serviceFocus(true); }
    /**
     * After losing focus the service must tell Telecom it has released focus, so this call follows
     * the forward.
     */
    @Override public void onConnectionServiceFocusLost() { CallTelecom.serviceFocus(false); connectionServiceFocusReleased(); }
}
