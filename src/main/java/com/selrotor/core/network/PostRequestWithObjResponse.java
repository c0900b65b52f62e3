/*
 * Sends a byte[] body by POST through a PayloadRequest and delivers a ResponseObject to the
 * callback. The handlesCookie and arrresponse flags go to PayloadRequest unchanged. Header calls
 * take effect only when the wrapped request is a SimpleGenericRequest.
 */
package com.selrotor.core.network;

import com.selrotor.core.io.response.ResponseObject;
import com.selrotor.core.volley.Request;

import java.util.Map;

public class PostRequestWithObjResponse extends BaseNetworkRequest<ResponseObject> {
    public PostRequestWithObjResponse(String url, byte[] body, NetworkCallback<ResponseObject> callback) {
        // Both handlesCookie and arrresponse default to false.
        this(url, body,false,false,callback);
    }

    public PostRequestWithObjResponse(String url, byte[] body,boolean handlesCookie, boolean arrresponse, NetworkCallback<ResponseObject> callback) {
        super(new PayloadRequest( com.selrotor.core.volley.Request.Method.POST, url, body, handlesCookie, arrresponse, callback));
    }

    public void addRequestHeader(String key, String header) {
        Request<ResponseObject> mRequest = this.getVolleyRequest();

        if (mRequest instanceof SimpleGenericRequest) {
            ((SimpleGenericRequest) mRequest).addRequestHeader(key, header);
        }
    }

    /**
     * A key present both here and in the existing headers takes the value from this map.
     */
    public void setRequestHeaders(Map<String, String> header) {
        Request<ResponseObject> mRequest = this.getVolleyRequest();

        if (mRequest instanceof SimpleGenericRequest) {
            ((SimpleGenericRequest) mRequest).setRequestHeaders(header);
        }
    }


}
