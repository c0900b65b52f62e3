/*
 * Builds a JSON-response request by handing NetworkRequest a HookKind with first argument 0 and no
 * body.
 */
package com.selnofen.core.network;

import org.json.JSONObject;

public class GetRequestWithJsonResponse extends NetworkRequest<JSONObject>
{
    public GetRequestWithJsonResponse(final String url, final NetworkCallback<JSONObject> networkCallback) {
        // The short form passes false for the flag.
        this(url, networkCallback, false);
    }
    
    public GetRequestWithJsonResponse(final String url, final NetworkCallback<JSONObject> networkCallback, final boolean flag) {
        super(new HookKind(0, url, null, flag, false, networkCallback));
    }
}
