// Stand-in for com.bravotra.sdk.networking.AsyncCallback of the bundled BravoTra SDK (not served):
// the result callback of a BravoTraRequest.
package com.bravotra.sdk.networking;

import java.util.List;
import java.util.Map;

public abstract class AsyncCallback {

    /**
     * Called with the HTTP status, the response body as a String and the response headers.
     */
    public abstract void onComplete(int code, Object content, Map<String, List<String>> headers);

    /**
     * Called when the request could not be sent or its answer could not be read.
     */
    public abstract void onError(Exception e);
}
