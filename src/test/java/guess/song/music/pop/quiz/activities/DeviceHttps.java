/*
 * Replaces the handler for every https URL in the JVM with one whose connections wrap a connection
 * from the JVM's own handler. install sets the handler factory once. openConnection rebuilds each
 * URL against a URL that still carries the JVM's handler to get the real connection, and
 * Connection forwards nearly every call to it. Only chunked streaming is held back until the
 * request body's output stream is first asked for, so a request that never writes a body goes out
 * as a plain GET.
 */
package guess.song.music.pop.quiz.activities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * HTTPS connections as the device makes them: Android's HttpURLConnection sends a request without
 * a body (a GET) even when chunked streaming was asked for, where the JVM's own connection then
 * refuses to read the answer. The Facebook SDK asks it for every Graph request.
 */
final class DeviceHttps extends URLStreamHandler {
    /**
     * Made before the factory is set, so its handler is the JVM's default https handler. It stays
     * null until install runs, which also serves as the mark that install is done.
     */
    private static URL jvmHttps;

    private DeviceHttps() {
    }

    /**
     * The null check under synchronized sets the factory at most once, since
     * URL.setURLStreamHandlerFactory throws an Error on a second call in the same JVM.
     */
    static synchronized void install() throws MalformedURLException {
        if (jvmHttps != null) return;
        // This must come before the factory is set; otherwise this URL would get a DeviceHttps
        // handler too.
        jvmHttps = new URL("https://localhost/");
        // Returning null for any other protocol leaves http, file and the rest to the JVM's
        // defaults.
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new DeviceHttps() : null);
    }

    /**
     * The spec is the full URL, so only the handler comes from jvmHttps; host, path and query are
     * the caller's.
     */
    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        // a URL made in the context of one of the JVM's own keeps the JVM's handler
        return new Connection(url, (HttpsURLConnection) new URL(jvmHttps, url.toString()).openConnection());
    }

    /**
     * Extends HttpsURLConnection so callers that cast to it keep working. Requests and answers
     * pass through jvm.
     */
    private static final class Connection extends HttpsURLConnection {
        private final HttpsURLConnection jvm;
        /**
         * -1 means chunked mode was never asked for.
         */
        private int chunk = -1;

        Connection(URL url, HttpsURLConnection jvm) {
            super(url);
            this.jvm = jvm;
        }

        /**
         * The length is only recorded here, so a request that never opens its output stream
         * reaches the JVM connection without chunked mode.
         */
        @Override public void setChunkedStreamingMode(int chunkLength) { chunk = chunkLength; }
        @Override public OutputStream getOutputStream() throws IOException {
            // Applied just before the body stream is opened, the last point at which a streaming
            // mode can still be set.
            if (chunk != -1) jvm.setChunkedStreamingMode(chunk);
            return jvm.getOutputStream();
        }
        @Override public void connect() throws IOException { jvm.connect(); }
        @Override public void disconnect() { jvm.disconnect(); }
        @Override public boolean usingProxy() { return jvm.usingProxy(); }
        @Override public String getCipherSuite() { return jvm.getCipherSuite(); }
        @Override public Certificate[] getLocalCertificates() { return jvm.getLocalCertificates(); }
        @Override public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException { return jvm.getServerCertificates(); }
        @Override public void setRequestMethod(String method) throws java.net.ProtocolException { jvm.setRequestMethod(method); }
        @Override public String getRequestMethod() { return jvm.getRequestMethod(); }
        @Override public void setRequestProperty(String key, String value) { jvm.setRequestProperty(key, value); }
        @Override public void addRequestProperty(String key, String value) { jvm.addRequestProperty(key, value); }
        @Override public String getRequestProperty(String key) { return jvm.getRequestProperty(key); }
        @Override public Map<String, List<String>> getRequestProperties() { return jvm.getRequestProperties(); }
        @Override public void setConnectTimeout(int timeout) { jvm.setConnectTimeout(timeout); }
        @Override public void setReadTimeout(int timeout) { jvm.setReadTimeout(timeout); }
        @Override public void setDoOutput(boolean doOutput) { jvm.setDoOutput(doOutput); }
        @Override public boolean getDoOutput() { return jvm.getDoOutput(); }
        @Override public void setDoInput(boolean doInput) { jvm.setDoInput(doInput); }
        @Override public void setUseCaches(boolean useCaches) { jvm.setUseCaches(useCaches); }
        @Override public void setInstanceFollowRedirects(boolean follow) { jvm.setInstanceFollowRedirects(follow); }
        @Override public void setFixedLengthStreamingMode(int length) { jvm.setFixedLengthStreamingMode(length); }
        @Override public void setFixedLengthStreamingMode(long length) { jvm.setFixedLengthStreamingMode(length); }
        @Override public int getResponseCode() throws IOException { return jvm.getResponseCode(); }
        @Override public String getResponseMessage() throws IOException { return jvm.getResponseMessage(); }
        @Override public InputStream getInputStream() throws IOException { return jvm.getInputStream(); }
        @Override public InputStream getErrorStream() { return jvm.getErrorStream(); }
        @Override public String getHeaderField(String name) { return jvm.getHeaderField(name); }
        @Override public String getHeaderField(int n) { return jvm.getHeaderField(n); }
        @Override public String getHeaderFieldKey(int n) { return jvm.getHeaderFieldKey(n); }
        @Override public Map<String, List<String>> getHeaderFields() { return jvm.getHeaderFields(); }
        @Override public String getContentType() { return jvm.getContentType(); }
        @Override public int getContentLength() { return jvm.getContentLength(); }
        @Override public long getContentLengthLong() { return jvm.getContentLengthLong(); }
        @Override public String getContentEncoding() { return jvm.getContentEncoding(); }
    }
}
