/*
 * Issues a GET through a PayloadRequest and delivers the parsed ResponseObject to the callback.
 * Header calls are forwarded to the underlying request the same way as in the other request types
 * here, so they take effect only when it is a SimpleGenericRequest.
 */
package com.selrotor.core.network;

import com.selrotor.core.io.response.ResponseObject;
import com.selrotor.core.volley.Request;

import java.util.Map;

/**
 * this class should be used when you want to read a response from a api that  does not have String response
 */
public class GetRequestWithNonStringResponse extends BaseNetworkRequest<ResponseObject> {
    public GetRequestWithNonStringResponse(String url, NetworkCallback<ResponseObject> callback) {
        // Cookie handling defaults to false.
        this(url,callback,false);
    }

    public GetRequestWithNonStringResponse(String url, NetworkCallback<ResponseObject> callback, boolean handlesCookie) {

        // The body is null because a GET sends none; the fifth argument is false where the POST
        // request passes its arrresponse flag.
        super(new PayloadRequest(com.selrotor.core.volley.Request.Method.GET, url, null, handlesCookie, false, callback));

    }

    public void addRequestHeader(String key, String header) {
        Request<ResponseObject> mRequest = this.getVolleyRequest();

        if (mRequest instanceof SimpleGenericRequest) {
            ((SimpleGenericRequest) mRequest).addRequestHeader(key, header);
        }
    }

    /**
     * Entries are merged into the existing headers rather than replacing them, because
     * SimpleGenericRequest.setRequestHeaders uses putAll.
     */
    public void setRequestHeaders(Map<String, String> header) {
        Request<ResponseObject> mRequest = this.getVolleyRequest();

        if (mRequest instanceof SimpleGenericRequest) {
            ((SimpleGenericRequest) mRequest).setRequestHeaders(header);
        }

    }
}
