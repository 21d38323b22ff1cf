package com.belrito.rest;

import java.util.Map;

/**
 * Receives the outcome of one REST request: code 0 on success, the parsed body, the HTTP status
 * and the response headers (or error details).
 */
public interface IResultCallback {

    void onRequestFinished(int code, Variant response, int httpStatusCode, Map<String, String> headers);
}
