/*
 * Stand-in (stubs/): client of a bank's alert web service, written from the calls the Moonlight
 * services make. It posts each operation as JSON through StubTransport to the endpoint it is given.
 */
package com.rallenex.moonlight.alerts.priderubikoncxf;

import java.rmi.RemoteException;

/**
 * The transaction alert operation of the JAX-WS port.
 */
public interface XChannel {

    TrxnSmsList getTrxnAlerts(String lastMsgId, String username, String password) throws RemoteException;
}
