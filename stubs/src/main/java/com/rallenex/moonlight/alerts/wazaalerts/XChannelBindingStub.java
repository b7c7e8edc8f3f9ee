/*
 * Stand-in (stubs/): client of a bank's alert web service, written from the calls the Moonlight
 * services make. It posts each operation as JSON through StubTransport to the endpoint it is given.
 */
package com.rallenex.moonlight.alerts.wazaalerts;

import com.rallenex.moonlight.alerts.StubTransport;

import java.net.URL;
import java.rmi.RemoteException;

import org.apache.axis.client.Stub;

/**
 * The port: each operation is sent to the endpoint address with the stub's timeout.
 */
public class XChannelBindingStub extends Stub implements XChannel {

    public XChannelBindingStub(URL endpoint) {
        cachedEndpoint = endpoint;
    }

    @Override
    public AlertList getAlerts(int lastMsgId, int count, String username, String password) throws RemoteException {
        return StubTransport.call(cachedEndpoint, getTimeout(), "getAlerts", AlertList.class, lastMsgId, count, username, password);
    }

    @Override
    public Update updateChargeableMsgCount(String accountNo, int messageCount, String username, String password) throws RemoteException {
        return StubTransport.call(cachedEndpoint, getTimeout(), "updateChargeableMsgCount", Update.class, accountNo, messageCount, username, password);
    }

    @Override
    public Update updateUnchargeableMsgStatus(long recordID, String status, String username, String password) throws RemoteException {
        return StubTransport.call(cachedEndpoint, getTimeout(), "updateUnchargeableMsgStatus", Update.class, recordID, status, username, password);
    }
}
