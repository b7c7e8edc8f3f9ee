/*
 * Sends one HTTP GET or POST request and returns the response body as text, with optional
 * client-certificate or trust-everything TLS setup. Callers chain the fluent setters to fill in
 * the URL, headers, timeouts and TLS socket factory, then call get or post, which both go through
 * send. Each send builds a new client from the stored socket factory, runs the request and closes
 * the client. The TLS setters read supportedProtocols when they build the factory, so protocols
 * must be set before them.
 */
package com.rallenex.Moonlight.helpers;

import com.rallenex.Moonlight.Core.CoreObject;
import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.MoonlightException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.PrivateKeyDetails;
import org.apache.http.ssl.PrivateKeyStrategy;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

public class HttpUtils extends CoreObject {
    /**
     * Kept across calls and added to every request sent by this instance; a repeated key replaces
     * the earlier value.
     */
    protected final HashMap<String, String> headers;
    /**
     * Handed to each socket factory built by the TLS setters; changing it afterwards does not
     * alter a factory already built.
     */
    protected String[] supportedProtocols = new String[]{"TLSv1.2", "TLSv1.1", "TLSv1"};
    protected String url;
    protected SSLConnectionSocketFactory sslConnectionSocketFactory;
    /**
     * Both timeouts are in milliseconds, so the defaults are 30 s to connect and 60 s for reads.
     */
    protected int connectTimeout = 30000;
    protected int readTimeout = 60000;
    /**
     * When false, an error status such as 404 is returned as a normal body instead of raising an
     * exception.
     */
    protected boolean failOnHttpError = false;

    public HttpUtils(MoonlightContext m) {
        super(m);
        headers = new HashMap<>();
    }

    public HttpUtils addHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }

    /**
     * A null map is ignored, so callers can pass optional headers straight through.
     */
    public HttpUtils addHeaders(HashMap<String, String> headers) {
        if (headers != null) {
            this.headers.putAll(headers);
        }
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

    /**
     * Whichever setter stores a factory last decides how TLS connections are made; the two
     * keystore setters refuse to replace one that is already set.
     */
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

    /**
     * Chooses GET or POST from the payload, applies timeouts and headers, and turns every failure
     * into a MoonlightException after printing its stack trace to the context's error stream.
     */
    protected String send(String payload) throws MoonlightException {
        // A blank payload also means GET, so post("") or post("  ") sends a GET with no body.
        boolean getMode = StringUtils.isBlank(payload);

        String echo = getMode ? "Connecting to " + url : "Connecting to " + url + " to send " + payload;
        logToConsole(echo);

        CloseableHttpClient httpClient = null;
        try {
            // A fresh client is built for every call so that it picks up the current socket
            // factory; it is closed in the finally block.
            httpClient = buildClient();

            HttpRequestBase request;

            if (!getMode) {
                request = new HttpPost(url);
                StringEntity requestEntity = new StringEntity(payload, StandardCharsets.UTF_8);
                ((HttpPost) request).setEntity(requestEntity);
            } else {
                request = new HttpGet(url);
            }

            // The wait for a connection from the client's pool is bounded by readTimeout too, not
            // by connectTimeout.
            RequestConfig config = RequestConfig.custom()
                    .setSocketTimeout(readTimeout)
                    .setConnectTimeout(connectTimeout)
                    .setConnectionRequestTimeout(readTimeout)
                    .build();
            request.setConfig(config);

            // Headers are added in the HashMap's iteration order, which is unspecified.
            for (Map.Entry<String, String> pair : headers.entrySet()) {
                request.addHeader(pair.getKey(), pair.getValue());
            }

            CloseableHttpResponse response = httpClient.execute(request);

            // A reply without a body gives null, reported below.
            String responseText = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity());

            // Any status of 300 or more counts as an error here, so a 302 redirect reply reaching
            // this point fails as well; the status code and body travel in the exception.
            if (failOnHttpError && response.getStatusLine().getStatusCode() >= 300) {
                logToConsole("Error Status: - " + response.getStatusLine());
                logToConsole("Error Response: - " + responseText);
                throw new MoonlightException(response.getStatusLine().getStatusCode(), responseText);
            }

            // A missing body fails even when failOnHttpError is false, so callers never receive
            // null.
            if (responseText == null) {
                throw new MoonlightException("Http(s) call returned a Null response / NullInputStream");
            }

            logToConsole("Response: " + responseText);
            return responseText;
        } catch (MoonlightException e) {
            // Rethrown as is so that the status and null-body exceptions above are not wrapped a
            // second time by the generic handler below.
            throw e;
        } catch (Exception e) {
            e.printStackTrace(getContext().getErrorStream());
            throw new MoonlightException("Connection to " + url + " failed: " + e.getMessage());
        } finally {
            // Null only when buildClient itself threw; a failure while closing is printed but does
            // not hide the result or the exception already in flight.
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
     * Builds a TLS factory that presents the named key from a JKS file while checking server
     * certificates against the JVM's default trust store and the default hostname verifier.
     */
    public HttpUtils setClientSSLJks(String keystorePath, String keyStorePassword, final String keyStoreAlias, String aliasPassword) throws MoonlightException {
        // Keeps an earlier factory, including one from trustAll, so calling this afterwards has no
        // effect.
        if (sslConnectionSocketFactory != null) {
            logToConsole("sslConnectionSocketFactory already set skipping clientSSLJks");
            return this;
        }

        // Loaded outside the try so that its own MoonlightException reaches the caller directly.
        KeyStore keyStore = loadKeyStore(keystorePath, keyStorePassword);

        try {
            SSLContext sslContext = SSLContexts.custom()
                    .loadKeyMaterial(keyStore, aliasPassword.toCharArray(), new PrivateKeyStrategy() {
                        // Always returns the configured alias and ignores the aliases offered, so
                        // a wrong alias is only found at handshake time.
                        public String chooseAlias(Map<String, PrivateKeyDetails> aliases,
                                                  Socket socket) {

                            return keyStoreAlias;
                        }

                    })
                    .loadTrustMaterial(null, new TrustStrategy() {
                        public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                            // false hands the chain to the default trust manager
                            return false;
                        }

                    })
                    .build();

            // The null argument leaves the cipher suites at the context's defaults.
            SSLConnectionSocketFactory socketFactory = new SSLConnectionSocketFactory(
                    sslContext,
                    supportedProtocols,
                    null,
                    SSLConnectionSocketFactory.getDefaultHostnameVerifier());
            return sslConnectionSocketFactory(socketFactory);
        } catch (Exception e) {
            e.printStackTrace(getContext().getErrorStream());
            throw new MoonlightException(e.getMessage());
        }
    }

    /**
     * Like setClientSSLJks, but server certificates are checked only against the given trust store
     * file instead of the JVM's default store.
     */
    public HttpUtils setMutualClientSSLJks(String keystorePath, String keyStorePassword, final String keyStoreAlias, String aliasPassword, String trustStorePath, String trustStorePassword) throws MoonlightException {
        if (sslConnectionSocketFactory != null) {
            logToConsole("sslConnectionSocketFactory already set skipping MutualClientSSLJks");
            return this;
        }

        KeyStore keyStore = loadKeyStore(keystorePath, keyStorePassword);

        // Both stores go through loadKeyStore, so each must be a JKS file.
        KeyStore trustStore = loadKeyStore(trustStorePath, trustStorePassword);

        try {
            SSLContext sslContext = SSLContexts.custom()
                    .loadKeyMaterial(keyStore, aliasPassword.toCharArray(), new PrivateKeyStrategy() {
                        public String chooseAlias(Map<String, PrivateKeyDetails> aliases,
                                                  Socket socket) {

                            return keyStoreAlias;
                        }

                    })
                    .loadTrustMaterial(trustStore, null)
                    .build();

            SSLConnectionSocketFactory socketFactory = new SSLConnectionSocketFactory(
                    sslContext,
                    supportedProtocols,
                    null,
                    SSLConnectionSocketFactory.getDefaultHostnameVerifier());
            return sslConnectionSocketFactory(socketFactory);
        } catch (Exception e) {
            e.printStackTrace(getContext().getErrorStream());
            throw new MoonlightException(e.getMessage());
        }
    }

    /**
     * Builds a factory that accepts every server certificate chain and every hostname; unlike the
     * keystore setters, it replaces any factory already stored.
     */
    public HttpUtils trustAll() throws MoonlightException {
        try {
            SSLContext sslContext = SSLContexts.custom()
                    .loadTrustMaterial(null, new org.apache.http.ssl.TrustStrategy() {
                        @Override
                        public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                            return true;
                        }
                    })
                    .build();

            // Returns true for every host, so a certificate issued for another name is accepted
            // too.
            HostnameVerifier hostnameVerifier = new HostnameVerifier() {

                @Override
                public boolean verify(String urlHostName, SSLSession session) {
                    return true;
                }
            };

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
     * Reads a JKS store from a file path; a missing file, wrong password or bad format is printed
     * and rethrown as a MoonlightException carrying the original message.
     */
    protected KeyStore loadKeyStore(String keystorePath, String keyStorePassword) throws MoonlightException {
        try (final FileInputStream identityKeyStoreFile = new FileInputStream(new File(keystorePath))) {
            // The type is fixed to JKS, so stores in other formats fail to load here.
            KeyStore keystore = KeyStore.getInstance("jks");
            keystore.load(identityKeyStoreFile, keyStorePassword.toCharArray());
            return keystore;
        } catch (Exception e) {
            e.printStackTrace(getContext().getErrorStream());
            throw new MoonlightException(e.getMessage());
        }
    }

    /**
     * Without a stored factory, the builder's default TLS handling is used.
     */
    protected CloseableHttpClient buildClient() {
        HttpClientBuilder custom = HttpClients.custom();

        if (sslConnectionSocketFactory != null) {
            custom.setSSLSocketFactory(sslConnectionSocketFactory);
        }

        return custom.build();
    }

    /**
     * Both overrides put the class tag in front of each message before handing it to CoreObject's
     * logging.
     */
    @Override
    public void logToConsole(String message) {
        super.logToConsole("HttpUtils - " + message);
    }

    @Override
    public void logToConsole(Integer logLevel, String message) {
        super.logToConsole(logLevel, "HttpUtils - " + message);
    }
}
