/*
 * Builds a JSON-response request that carries a byte body by handing NetworkRequest a HookKind
 * whose first argument is 1.
 */
package com.selnofen.core.network;

import org.json.JSONObject;

public class PostRequestWithJsonResponse extends NetworkRequest<JSONObject> {

    public PostRequestWithJsonResponse(final String url, final byte[] postBody,
            final NetworkCallback<JSONObject> networkCallback) {
        // The short form sets both flags to false.
        this(url, postBody, false, false, networkCallback);
    }

    public PostRequestWithJsonResponse(final String url, final byte[] postBody,
            final boolean firstFlag, final boolean secondFlag,
            final NetworkCallback<JSONObject> networkCallback) {
        // postBody is passed on as given, so a null body reaches HookKind unchanged.
        super(new HookKind(1, url, postBody, firstFlag, secondFlag, networkCallback));
    }
}
