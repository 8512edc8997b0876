/*
 * Holds a status code as text, such as "404", with the body read for it. HttpClient gives an empty
 * body, not null, when there was none.
 */
package httpUtils;

public class HttpResponse {

    private final String responseCode;
    private final String responseBody;

    public HttpResponse(String responseCode, String responseBody) {
        this.responseCode = responseCode;
        this.responseBody = responseBody;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
