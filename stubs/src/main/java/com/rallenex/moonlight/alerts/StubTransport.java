/*
 * Stand-in (stubs/): the transport of the bank web-service clients. Each call is one HTTP POST of
 * {"operation": name, "args": [...]} as JSON to the endpoint; the answer is the JSON of the result.
 */
package com.rallenex.moonlight.alerts;

import com.alibaba.fastjson.JSON;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class StubTransport {

    public static <T> T call(URL endpoint, int timeout, String operation, Class<T> resultType, Object... args)
            throws RemoteException {
        try {
            HttpURLConnection c = (HttpURLConnection) endpoint.openConnection();
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/json");
            Map<String, Object> request = new LinkedHashMap<String, Object>();
            request.put("operation", operation);
            request.put("args", Arrays.asList(args));
            try (OutputStream out = c.getOutputStream()) {
                out.write(JSON.toJSONString(request).getBytes(StandardCharsets.UTF_8));
            }
            if (c.getResponseCode() != 200) {
                throw new RemoteException(operation + " failed: HTTP " + c.getResponseCode());
            }
            try (InputStream in = c.getInputStream()) {
                return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), resultType);
            }
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new RemoteException(operation + " failed: " + e.getMessage(), e);
        }
    }
}
