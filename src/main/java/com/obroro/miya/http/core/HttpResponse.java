package com.obroro.miya.http.core;

/**
 * What came back from one server call: the HTTP status, or the error that kept it from coming.
 */
public class HttpResponse {
    private final int code;
    private final String body;
    private final Exception error;

    public HttpResponse(int code, String body, Exception error) {
        this.code = code;
        this.body = body;
        this.error = error;
    }

    public boolean isSuccessful() {
        return error == null && code >= 200 && code < 300;
    }

    public String getBody() {
        return body;
    }

    /**
     * The text a user is shown when the call failed.
     */
    public String getErrorMessage() {
        return error != null ? "网络连接失败" : "服务器错误(" + code + ")";
    }
}
