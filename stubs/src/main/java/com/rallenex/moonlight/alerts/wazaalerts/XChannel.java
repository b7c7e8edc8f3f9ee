/*
 * Stand-in (stubs/): client of a bank's alert web service, written from the calls the Moonlight
 * services make. It posts each operation as JSON through StubTransport to the endpoint it is given.
 */
package com.rallenex.moonlight.alerts.wazaalerts;

import java.rmi.RemoteException;

/**
 * The alert operations.
 */
public interface XChannel extends java.rmi.Remote {

    AlertList getAlerts(int lastMsgId, int count, String username, String password) throws RemoteException;

    Update updateChargeableMsgCount(String accountNo, int messageCount, String username, String password) throws RemoteException;

    Update updateUnchargeableMsgStatus(long recordID, String status, String username, String password) throws RemoteException;
}
