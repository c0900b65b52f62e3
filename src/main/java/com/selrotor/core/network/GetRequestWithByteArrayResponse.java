/*
 * Wraps a ByteArrayRequest, built from a URL, a callback and a cookie flag, as a network request
 * whose result is a ByteArrayWrapper. The two header methods pass headers on to the wrapped Volley
 * request, but only when that request is a SimpleGenericRequest; otherwise they do nothing.
 */
package com.selrotor.core.network;

import com.selrotor.core.util.ByteArrayWrapper;
import com.selrotor.core.volley.Request;

import java.util.Map;

public class GetRequestWithByteArrayResponse extends BaseNetworkRequest<ByteArrayWrapper> {
    public GetRequestWithByteArrayResponse(String url, NetworkCallback<ByteArrayWrapper> callback) {
        // Cookie handling is off unless the three-argument constructor is used.
        this(url, callback, false);
    }

    public GetRequestWithByteArrayResponse(String url, NetworkCallback<ByteArrayWrapper> callback, boolean handlesCookie) {
        super(new ByteArrayRequest(url, handlesCookie, callback));
    }

    public void addRequestHeader(String key, String header) {
        Request<ByteArrayWrapper> mRequest = this.getVolleyRequest();

        // The instanceof check means the header is dropped unless the request held by the base
        // class is a SimpleGenericRequest.
        if (mRequest instanceof SimpleGenericRequest) {
            ((SimpleGenericRequest) mRequest).addRequestHeader(key, header);
        }
    }

    public void setRequestHeaders(Map<String, String> header) {

        Request<ByteArrayWrapper> mRequest = this.getVolleyRequest();

        if (mRequest instanceof SimpleGenericRequest) {
            ((SimpleGenericRequest) mRequest).setRequestHeaders(header);
        }

    }
}
