/*
 * Sends POST and GET requests over HttpURLConnection. Both public methods get a configured
 * connection from open, which sets the method, redirect policy, timeouts and headers. They then
 * pass it to read, which turns the status and body into an HttpResponse. The POST body is written
 * between those two steps. A GET has no body, but its parameters are folded into the URL before
 * open is called.
 */
package httpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * HTTP over java.net. A timeout of -1 means none. An answer with any code is a response; only a
 * failed connection throws.
 */
public class HttpClient {

    public HttpResponse sendPostRequest(String url, Map<String, String> headers, int connectTimeout, int readTimeout,
                                        boolean followRedirects, String body) throws IOException {
        HttpURLConnection connection = open(url, "POST", headers, connectTimeout, readTimeout, followRedirects);
        // Without doOutput, getOutputStream refuses to give a stream, and the POST body could not
        // be written.
        connection.setDoOutput(true);
        // Closing the stream ends the body before read asks for the response code.
        try (OutputStream outputStream = connection.getOutputStream()) {
            outputStream.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return read(connection);
    }

    public HttpResponse sendGetRequest(String url, Map<String, String> params, Map<String, String> headers, int connectTimeout,
                                       int readTimeout, boolean followRedirects) throws IOException {
        // Each key and value is form-encoded and the pairs are joined with "&". For example, {"q":
        // "a b", "n": "1"} appends "?q=a+b&n=1", in the map's iteration order.
        if (params != null && !params.isEmpty()) {
            url += "?" + params.entrySet().stream()
                    .map(param -> URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8))
                    .collect(Collectors.joining("&"));
        }
        return read(open(url, "GET", headers, connectTimeout, readTimeout, followRedirects));
    }

    private HttpURLConnection open(String url, String method, Map<String, String> headers, int connectTimeout, int readTimeout,
                                   boolean followRedirects) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setInstanceFollowRedirects(followRedirects);
        // A negative value such as -1 is raised to 0, which HttpURLConnection treats as no limit
        // at all.
        connection.setConnectTimeout(Math.max(connectTimeout, 0));
        connection.setReadTimeout(Math.max(readTimeout, 0));
        if (headers != null) {
            headers.forEach(connection::setRequestProperty);
        }
        return connection;
    }

    private HttpResponse read(HttpURLConnection connection) throws IOException {
        // The first call to getResponseCode sends the request if it has not gone yet. It throws
        // only when no answer arrives.
        int responseCode = connection.getResponseCode();
        // For codes of 400 and up, getInputStream would throw, so the body is taken from the error
        // stream instead. That stream may be null.
        InputStream stream = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
        // The body stays empty rather than null when there is no stream to read, for example a 500
        // with no body.
        String body = "";
        if (stream != null) {
            try (InputStream inputStream = stream) {
                body = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        // The code is kept as text, so 204 becomes "204".
        return new HttpResponse(String.valueOf(responseCode), body);
    }
}
