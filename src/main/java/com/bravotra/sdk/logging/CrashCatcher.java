/*
 * Reports uncaught exceptions that involve the com.bravotra.sdk package by posting a JSON entry to
 * a fixed log endpoint, then passes the exception to a stored handler. uncaughtException calls the
 * four-argument postToGrayLog, which filters the exception and builds the entry, then waits on a
 * latch that the request callback counts down. setDefaultHandler must be called before a crash for
 * chaining to happen. getLogData and the three-argument postToGrayLog let callers build and send
 * their own entries to the same endpoint.
 */
package com.bravotra.sdk.logging;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.bravotra.sdk.networking.AsyncCallback;
import com.bravotra.sdk.networking.BravoTraRequest;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrashCatcher implements Thread.UncaughtExceptionHandler {

    /**
     * The request URL joins these as DOMAIN, a colon, PORT, a slash and PATHNAME.
     */
    public final static String DOMAIN = "http://sdk-logs.example";
    public final static int PORT = 12201;
    public final static String PATHNAME = "gelf";
    public final static String PLATFORM = "android";

    Context context;

    Thread.UncaughtExceptionHandler defaultHandler;
    String ua = "";
    String url = "";

    public CrashCatcher (Context context){
        super();
        this.context = context;
        WebView webview = new WebView(context);
        WebSettings webSettings = webview.getSettings();
        this.ua = webSettings.getUserAgentString();
    }

    /**
     * uncaughtException calls this handler after reporting; while it is null, a crash is only
     * reported and the method returns.
     */
    public void setDefaultHandler(Thread.UncaughtExceptionHandler defaultHandler){
        this.defaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        // The previous handler may end the process, so it runs once a posted report has been
        // answered or has failed (waiting 5 seconds at most); the result itself is ignored.
        final CountDownLatch reported = new CountDownLatch(1);
        boolean posted = CrashCatcher.postToGrayLog(this.context, thread, error, new AsyncCallback() {
            @Override
            public void onError(Exception e) {
                reported.countDown();
            }
            @Override
            public void onComplete(int code, Object content, Map<String, List<String>> headers) {
                reported.countDown();
            }
        });
        // false means the exception was filtered out or the request could not be built, so no
        // callback will count the latch down and the wait is skipped.
        if (posted) {
            try {
                // An interrupt while waiting is swallowed and, like a timeout, leads straight on
                // to the stored handler.
                reported.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        }
        if (defaultHandler != null){
            defaultHandler.uncaughtException(thread, error);
        }
    }

    // Builds a log entry; returns null if it could not be built
    public static JSONObject getLogData (Context context, String thread, String short_message, String cause){
        JSONObject json = null;

        // Any Throwable, for example from creating the WebView or from put, is caught and turns
        // the whole result into null, so callers must check it before posting.
        try {
            WebView webview = new WebView(context);
            WebSettings webSettings = webview.getSettings();

            json = new JSONObject();
            json.put("platform", PLATFORM);
            json.put("ua", webSettings.getUserAgentString());
            json.put("host", context.getPackageName());
            json.put("core", "Core_3.2.3");

            json.put("invh", thread);
            json.put("short_message", short_message);
            json.put("facility", cause);
            json.put("source", "com.bravotra.sdk");

        } catch (Throwable t) {
            json = null;
        }

        return json;
    }

    // CUSTOM
    public static void postToGrayLog (Context context, JSONObject data, AsyncCallback callback){
        // Posts data unchanged as JSON; an exception while building or sending is caught here, and
        // in that case this method does not invoke callback.
        try{
            BravoTraRequest request = new BravoTraRequest(context, DOMAIN + ":" + PORT + "/" + PATHNAME);
            request.setHeader("Content-Type", "application/json");
            request.setData(data);
            request.post(callback);

        } catch(Throwable e){
            e.toString();
        }
    }

    // UNCAUGHT || CATCHED EXCEPTIONS; returns whether a request was sent
    public static boolean postToGrayLog (Context context, Thread thread, Throwable error, AsyncCallback callback){
        // Arrays.toString joins every frame's text, so a match in any frame's class, file or
        // method name counts; an exception thrown only from app code, with a message lacking the
        // package name, returns false and sends nothing.
        if (Arrays.toString(error.getStackTrace()).contains("com.bravotra.sdk")
        || (error.getMessage() != null && error.getMessage().contains("com.bravotra.sdk"))) {
            JSONArray cause = new JSONArray();

            StackTraceElement[] traces = error.getStackTrace();
            for (StackTraceElement trace : traces) {
                // Each frame becomes text like com.example.Foo, Foo.java:42 >> bar(), kept in
                // stack order; a frame with no file name prints null there.
                cause.put(trace.getClassName() + ", " + trace.getFileName() + ":" + trace.getLineNumber() + " >> " + trace.getMethodName() + "()");
            }

            String ua = "";
            try {
                ua = WebSettings.getDefaultUserAgent(context);
            } catch (Throwable t) {
            }

            JSONObject data = new JSONObject();
            try {
                // When getCause is null, JSONObject.put removes the name, so the throwable key is
                // simply absent.
                data.put("throwable", error.getCause());
                data.put("cause", cause);
                data.put("thread", thread);
                data.put("ua", ua);
                data.put("core", "Core_3.2.3");
                data.put("package", "com.bravotra.sdk");
                data.put("short_message", "com.bravotra.sdk");
                data.put("host", "com.bravotra.sdk");
                data.put("facility", "CRASH");

                BravoTraRequest request = new BravoTraRequest(context, DOMAIN + ":" + PORT + "/" + PATHNAME);
                request.setHeader("Content-Type", "application/json");
                request.setData(data);
                request.post(callback);
                // true only once post has been called; an exception from put or the request lands
                // in the catch and returns false, so uncaughtException does not wait.
                return true;

            } catch (Exception e) {
            }
        }
        return false;
    }

}
