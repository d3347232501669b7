/*
 * Keeps one lazily created instance that owns a single Volley request queue; callers fetch it with
 * getsharedInstance and hand JSON object requests to executeObject, whose listeners receive the
 * parsed reply or the error. The nested restAPI class builds endpoint addresses by appending paths
 * to BASE_URL, so changing the base moves every endpoint.
 */
package am.dyn.mic.util;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

public class APIHandler {

    /** The location API server's base address: this machine, where stubs/location_api.py listens. */
    public static final String BASE_URL = "http://127.0.0.1:8765/";

    public static class restAPI {
        public static final String changeLocation = BASE_URL + "changeLocation";
    }

    private static APIHandler sharedInstance;

    private final RequestQueue requestQueue;

    private APIHandler(Context context) {
        // The application context is used because the queue lives as long as the static instance
        // and must not keep a shorter-lived context alive.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized so two first calls on different threads build only one queue; the context
     * matters only on the first call and is ignored afterwards.
     */
    public static synchronized APIHandler getsharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new APIHandler(context);
        }
        return sharedInstance;
    }

    /** Queues a JSON object request that sends body; tag marks the request, null for none. */
    public void executeObject(int method, String url, JSONObject body, Response.Listener<JSONObject> listener,
                              Response.ErrorListener errorListener, Object tag) {
        JsonObjectRequest request = new JsonObjectRequest(method, url, body, listener, errorListener);
        // Volley can cancel every queued request carrying the same tag.
        request.setTag(tag);
        requestQueue.add(request);
    }
}
