/*
 * Stand-in (stubs/): client of a bank's alert web service, written from the calls the Moonlight
 * services make. It posts each operation as JSON through StubTransport to the endpoint it is given.
 */
package com.rallenex.moonlight.alerts.fincarubikon;

import java.rmi.RemoteException;

/**
 * The transaction and loan alert operations.
 */
public interface XChannel extends java.rmi.Remote {

    TrxnSmsList getTrxnAlerts(String lastMsgId, String username, String password) throws RemoteException;

    LoanSmsList getLoanAlerts(int lastMsgId, int count, String username, String password) throws RemoteException;

    Update updateMessageCount(String accountNo, int messageCount, String username, String password) throws RemoteException;

    Update updateMessageStatus(long recordID, String status, String username, String password) throws RemoteException;
}
