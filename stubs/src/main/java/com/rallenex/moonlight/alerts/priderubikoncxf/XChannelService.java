/*
 * Stand-in (stubs/): client of a bank's alert web service, written from the calls the Moonlight
 * services make. It posts each operation as JSON through StubTransport to the endpoint it is given.
 */
package com.rallenex.moonlight.alerts.priderubikoncxf;

import com.rallenex.moonlight.alerts.StubTransport;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.ws.BindingProvider;

/**
 * Gives the XChannel port; it is also a BindingProvider whose ENDPOINT_ADDRESS_PROPERTY names the
 * endpoint.
 */
public class XChannelService {

    public XChannel getXChannelPort() {
        Map<String, Object> requestContext = new HashMap<String, Object>();
        return (XChannel) Proxy.newProxyInstance(XChannel.class.getClassLoader(),
                new Class[]{XChannel.class, BindingProvider.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getRequestContext")) {
                        return requestContext;
                    }
                    if (method.getDeclaringClass() != XChannel.class) {
                        throw new UnsupportedOperationException(method.getName());
                    }
                    URL endpoint = new URL((String) requestContext.get(BindingProvider.ENDPOINT_ADDRESS_PROPERTY));
                    return StubTransport.call(endpoint, 60000, method.getName(), method.getReturnType(), args);
                });
    }
}
