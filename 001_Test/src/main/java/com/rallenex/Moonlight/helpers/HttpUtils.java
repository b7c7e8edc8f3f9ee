package com.rallenex.Moonlight.helpers;

import com.rallenex.Moonlight.Core.CoreObject;
import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.MoonlightException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.PrivateKeyDetails;
import org.apache.http.ssl.PrivateKeyStrategy;
import org.apache.http.ssl.SSLContexts;

/**
 * Fluent HTTP helper. Headers, timeouts, TLS and url are set first, then get() or post() sends one
 * request through a freshly built client.
 */
public class HttpUtils extends CoreObject {

    final HashMap<String, String> headers;
    /**
     * Offered only when one of the SSL setters builds a socket factory; changing them afterwards
     * does not alter a factory already built.
     */
    private String[] supportedProtocols = new String[]{"TLSv1.2", "TLSv1.1", "TLSv1"};
    String url;
    SSLConnectionSocketFactory sslConnectionSocketFactory;
    /**
     * Values are in milliseconds: 30 s to connect and 60 s to read.
     */
    private int connectTimeout = 30000;
    private int readTimeout = 60000;
    /**
     * While false, responses with status 300 or above are returned like any other text.
     */
    private boolean failOnHttpError = false;

    public HttpUtils(MoonlightContext m) {
        super(m);
        headers = new HashMap<>();
    }

    public HttpUtils addHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }

    public HttpUtils addHeaders(HashMap<String, String> headers) {
        if (headers != null)
            this.headers.putAll(headers);
        return this;
    }

    public HttpUtils supportedProtocols(String[] supportedProtocols) {
        this.supportedProtocols = supportedProtocols;
        return this;
    }

    public HttpUtils failOnHttpError(boolean failOnHttpError) {
        this.failOnHttpError = failOnHttpError;
        return this;
    }

    public HttpUtils url(String url) {
        this.url = url;
        return this;
    }

    public HttpUtils connectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public HttpUtils readTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }


    public HttpUtils sslConnectionSocketFactory(SSLConnectionSocketFactory factory) {
        this.sslConnectionSocketFactory = factory;
        return this;
    }

    public String get() throws MoonlightException {
        return send(null);
    }

    public String post(String payload) throws MoonlightException {
        return send(payload);
    }

    protected String send(String payload) throws MoonlightException {
        //connect to url and wait for the results
        String echo;
        // A null or blank payload means GET, so post("") or post("  ") actually issues a GET.
        boolean getMode = StringUtils.isBlank(payload);

        if (getMode) {
            echo = "Connecting to " + this.url;
        } else {
            echo = "Connecting to " + this.url + " to send " + payload;
        }
        logToConsole(echo);
        CloseableHttpClient httpClient = null;
        try {

            httpClient = buildClient();

            HttpRequestBase request;

            if (!getMode) {
                request = new HttpPost(this.url);
                // No content type is given, so the library's default type and charset apply to the
                // body.
                StringEntity entity = new StringEntity(payload);
                ((HttpPost) request).setEntity(entity);
            } else {
                request = new HttpGet(this.url);
            }

            // readTimeout also bounds the wait for a pooled connection.
            RequestConfig config = RequestConfig.custom()
                    .setSocketTimeout(readTimeout)
                    .setConnectTimeout(connectTimeout)
                    .setConnectionRequestTimeout(readTimeout)
                    .build();

            request.setConfig(config);

            // The header map is never cleared, so headers persist across sends. Re-adding a key
            // replaces its value.
            for (Map.Entry<String, String> pair : headers.entrySet()) {
                request.addHeader(pair.getKey(), pair.getValue());
            }

            CloseableHttpResponse response = httpClient.execute(request);
            // The body is read before the status check so it can be logged and used as the
            // exception message.
            String responseText = org.apache.http.util.EntityUtils.toString(response.getEntity());

            if (failOnHttpError && response.getStatusLine().getStatusCode() >= 300) {
                logToConsole("Error Status: - " + response.getStatusLine());
                logToConsole("Error Response: - " + responseText);
                // Thrown inside the try, so the catch below rewraps it as "Connection to ...
                // failed" with responseText in the message.
                throw new MoonlightException(response.getStatusLine().getStatusCode(), responseText);
            }

            if (null == responseText) {
                throw new MoonlightException("Http(s) call returned a Null response / NullInputStream");
            } else {
                logToConsole("Response: " + responseText);
                return responseText;
            }
        } catch (Exception e) {
            e.printStackTrace(getContext().getErrorStream());
            throw new MoonlightException("Connection to " + this.url + " failed: " + e.getMessage());
        } finally {
            // A failure while closing is only logged, so it never replaces the returned text or
            // the exception already thrown.
            if (httpClient != null) {
                try {
                    httpClient.close();
                } catch (IOException e) {
                    e.printStackTrace(getContext().getErrorStream());
                }
            }
        }
    }


    /**
     * Presents the client key stored under keyStoreAlias in a JKS file. Returns without change if
     * any socket factory is already set, whichever setter set it.
     */
    public HttpUtils setClientSSLJks(String keystorePath, String keyStorePassword, String keyStoreAlias, String aliasPassword) throws MoonlightException {
        if (sslConnectionSocketFactory != null) {
            logToConsole("sslConnectionSocketFactory already set skipping clientSSLJks");
            return this;
        }

        KeyStore keyStore = loadKeyStore(keystorePath, keyStorePassword);

        SSLContext sslContext = null;
        try {
            // server certificates are checked against the JVM's default trust store
            sslContext = SSLContexts.custom()
                    .loadKeyMaterial(keyStore, aliasPassword.toCharArray(), new PrivateKeyStrategy() {
                        @Override
                        public String chooseAlias(Map<String, PrivateKeyDetails> aliases, Socket socket) {
                            return keyStoreAlias;
                        }
                    }).build();

            // Host names are still checked against the server certificate.
            HostnameVerifier hostnameVerifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();

            SSLConnectionSocketFactory socketFactory = new SSLConnectionSocketFactory(
                    sslContext,
                    supportedProtocols,
                    null,
                    hostnameVerifier);

            return sslConnectionSocketFactory(socketFactory);

        } catch (Exception e) {
            e.printStackTrace(getContext().getErrorStream());
            throw new MoonlightException(e.getMessage());
        }

    }

    /**
     * Same as setClientSSLJks, except server certificates are checked against the given trust
     * store instead of the JVM default. Both files are read before the context is built.
     */
    public HttpUtils setMutualClientSSLJks(String keystorePath, String keyStorePassword, String keyStoreAlias, String aliasPassword, String trustStorePath, String trustStorePassword) throws MoonlightException {
        if (sslConnectionSocketFactory != null) {
            logToConsole("sslConnectionSocketFactory already set skipping MutualClientSSLJks");
            return this;
        }

        KeyStore keyStore = loadKeyStore(keystorePath, keyStorePassword);
        KeyStore trustStore = loadKeyStore(trustStorePath, trustStorePassword);

        SSLContext sslContext = null;
        try {
            sslContext = SSLContexts.custom()
                    .loadKeyMaterial(keyStore, aliasPassword.toCharArray(), new PrivateKeyStrategy() {
                        @Override
                        public String chooseAlias(Map<String, PrivateKeyDetails> aliases, Socket socket) {
                            return keyStoreAlias;
                        }
                    })
                    .loadTrustMaterial(trustStore, null).build();

            HostnameVerifier hostnameVerifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();

            SSLConnectionSocketFactory socketFactory = new SSLConnectionSocketFactory(
                    sslContext,
                    supportedProtocols,
                    null,
                    hostnameVerifier);

            return sslConnectionSocketFactory(socketFactory);

        } catch (Exception e) {
            e.printStackTrace(getContext().getErrorStream());
            throw new MoonlightException(e.getMessage());
        }

    }


    /**
     * Unlike the JKS setters, this replaces any factory already set. It builds from the default
     * SSL context and the current supportedProtocols.
     */
    public HttpUtils trustAll() throws MoonlightException {
        SSLContext sslContext = null;
        try {
            sslContext = SSLContexts.createDefault();

            HostnameVerifier hostnameVerifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();

            SSLConnectionSocketFactory socketFactory = new SSLConnectionSocketFactory(
                    sslContext,
                    supportedProtocols,
                    null,
                    hostnameVerifier);

            return sslConnectionSocketFactory(socketFactory);

        } catch (Exception e) {
            e.printStackTrace(getContext().getErrorStream());
            throw new MoonlightException(e.getMessage());
        }

    }

    /**
     * Reads a JKS file whose password is checked while loading. A missing file, wrong password or
     * bad format is rethrown as MoonlightException.
     */
    private KeyStore loadKeyStore(String keystorePath, String keyStorePassword) throws MoonlightException {
        try {
            KeyStore keystore = KeyStore.getInstance("jks");

            java.io.FileInputStream identityKeyStoreFile = new FileInputStream(new File(keystorePath));

            keystore.load(identityKeyStoreFile, keyStorePassword.toCharArray());
            return keystore;
        } catch (Exception e) {
            e.printStackTrace(getContext().getErrorStream());
            throw new MoonlightException(e.getMessage());
        }
    }

    /**
     * With no custom factory, the builder's default TLS setup is used.
     */
    private CloseableHttpClient buildClient() {
        HttpClientBuilder custom = HttpClients.custom();
        if (sslConnectionSocketFactory != null) {
            custom.setSSLSocketFactory(sslConnectionSocketFactory);
        }
        return custom.build();
    }

    @Override
    public void logToConsole(String query) {
        super.logToConsole("HttpUtils - " + query);
    }

    @Override
    public void logToConsole(Integer logLevel, String query) {
        super.logToConsole(logLevel, "HttpUtils - " + query);
    }
}
