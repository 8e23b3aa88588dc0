/*
 * Sends one string body as an HTTPS JSON POST and reports completion through Callback. The caller
 * sets url, body and callback, then calls run. Requests from all instances execute one at a time
 * on the shared thread, in the order they were posted, and responseCode is read from within the
 * callback.
 */
package app.crashreport;

import android.os.Handler;
import android.os.HandlerThread;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * All instances share one HandlerThread. run() only posts the request to it, so the calling
 * thread never waits on the network.
 */
public class HttpPostTask implements Runnable {
    private String url;
    private String body;
    private Callback callback;
    /**
     * Reset to -1 at the start of each attempt; it stays -1 unless a response code is read.
     */
    private int responseCode = -1;
    private Handler handler;
    private static HandlerThread sThread;

    public HttpPostTask() {
        // Locked on the class so that instances built concurrently still create only one thread.
        synchronized (HttpPostTask.class) {
            if (sThread == null) {
                HandlerThread t = new HandlerThread("GNSConnectionTask");
                t.start();
                sThread = t;
            }
        }
        // Each instance gets its own Handler, but all of them share the one Looper.
        handler = new Handler(sThread.getLooper());
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * 送信完了時に呼ばれるコールバック
     */
    interface Callback {
        void onComplete();
    }

    void setUrl(String url) {
        this.url = url;
    }

    void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * POST Requestで送るJSON
     *
     * @param body to send
     */
    void setBody(String body) {
        this.body = body;
    }

    @Override
    public void run() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    responseCode = -1;
                    // Both fields must be set before run, since they are compared here. An empty
                    // url or body ends the attempt without calling the callback.
                    if (url.equals("") || body.equals("")) return;

                    try {
                        URL url = new URL(HttpPostTask.this.url);
                        // The cast needs an https URL; any other scheme throws into the catch
                        // below, which leaves responseCode at -1.
                        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                        con.setDoOutput(true);
                        con.setRequestMethod("POST");
                        con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        con.setConnectTimeout(5000);

                        OutputStream os = con.getOutputStream();
                        PrintStream ps = new PrintStream(os);
                        ps.print(body);
                        ps.close();

                        responseCode = con.getResponseCode();
                        con.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The callback runs on the handler thread after the attempt. If any step
                    // throws, it is still called and getResponseCode stays -1.
                    callback.onComplete();
                }
            });
        }
    }
}
