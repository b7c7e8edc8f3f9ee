/*
 * Stand-in (stubs/): client of a bank's alert web service, written from the calls the Moonlight
 * services make. It posts each operation as JSON through StubTransport to the endpoint it is given.
 */
package com.rallenex.moonlight.alerts.priderubikon;

import java.rmi.RemoteException;

/**
 * The transaction alert operations.
 */
public interface XChannel extends java.rmi.Remote {

    TrxnSmsList getTrxnAlerts(String lastMsgId, String username, String password) throws RemoteException;

    Update updateMessageCount(String accountNo, int messageCount, String username, String password) throws RemoteException;
}
