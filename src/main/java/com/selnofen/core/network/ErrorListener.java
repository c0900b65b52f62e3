/*
 * Adapts a volley Response.ErrorListener to IErrorListener: onErrorResponse unwraps a
 * BaseNetworkError to its VolleyError before forwarding it to the wrapped listener.
 */
package com.selnofen.core.network;

import com.selnofen.core.volley.Response;
import com.selnofen.core.volley.VolleyError;

public class ErrorListener implements IErrorListener<Response.ErrorListener> {

    private final Response.ErrorListener listener;

    public ErrorListener(final Response.ErrorListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public Response.ErrorListener getListener() {
        return this.listener;
    }

    @Override
    public void onErrorResponse(final INetworkError networkError) {
        // Any other INetworkError implementation, or null, reaches the listener as a null
        // VolleyError.
        this.listener.onErrorResponse(networkError instanceof BaseNetworkError
                ? (VolleyError) ((BaseNetworkError) networkError).getException() : null);
    }
}
