/*
 * Stand-in (stubs/): client of a bank's alert web service, written from the calls the Moonlight
 * services make. It posts each operation as JSON through StubTransport to the endpoint it is given.
 */
package com.rallenex.moonlight.alerts.wazaalerts;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.rpc.ServiceException;

/**
 * Gives the XChannel port at the endpoint address it is given.
 */
public class XChannelServiceLocator {

    private String endpointAddress;

    public void setXChannelPortEndpointAddress(String address) {
        endpointAddress = address;
    }

    public XChannel getXChannelPort() throws ServiceException {
        try {
            return new XChannelBindingStub(new URL(endpointAddress));
        } catch (MalformedURLException e) {
            throw new ServiceException(e);
        }
    }
}
