/*
 * Builds a client-mode TLS socket that presents key material from a BKS key store bundled as an
 * app resource, unlocked with a password from a native method. Which resource is used is a state
 * stored in default shared preferences under "bad_wifi_information", and it starts at the head of
 * the nextStates chain. advanceState moves the state one step along the chain; once it reaches 0,
 * createSocket2 throws ErrorException. init must be called with a context before either public
 * method, and since the context is held weakly, calls throw NullPointerException once it is gone.
 */
package jp.norvemex.mb.mail.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;

import store.ErrorException;

import mail.util.MailLog;

import mail.io.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import jp.norvemex.mb.mail.R;

public class TwoWayHandshakeSSLUtils {
    private static WeakReference<Context> contextRef = null;
    // Key store resources tried one after another; 0 ends the chain.
    private static final SparseIntArray nextStates = new SparseIntArray(3);

    /**
     * Returns the password used both to load the key store and to unlock its keys.
     */
    private static native char[] getChars();

    static {
        nextStates.put(R.drawable.btn_create_mail, R.drawable.btn_search_mail);
        nextStates.put(R.drawable.btn_search_mail, R.drawable.ic_click_down);
        nextStates.put(R.drawable.ic_click_down, 0);
        // Loads the native library providing getChars; this must happen before any socket is
        // built. Without the library, getChars fails when a socket is built, and only then.
        try {
            System.loadLibrary("util");
        } catch (UnsatisfiedLinkError e) {
            MailLog.logError("Mail.transport", "client certificate library missing");
        }
    }

    /**
     * The stored state is the resource id of the key store to open. The socket comes back
     * unconnected, in client mode. Any failure while it is built is wrapped in an IOException.
     */
    public static Socket createSocket2(boolean isUseBAL) throws ErrorException, IOException {
        checkInitialized();
        int state = getStoredState();
        MailLog.logVerbose("Mail.transport", "Use: " + state);
        if (state != 0) {
            SSLSocket ret = null;
            InputStream stream = null;
            try {
                SSLContext ctx = SSLContext.getInstance("TLS");
                KeyManagerFactory kmFactory = KeyManagerFactory.getInstance("X509");
                KeyStore bks = KeyStore.getInstance("BKS");
                stream = ((Context) contextRef.get()).getResources().openRawResource(state);
                // An UnsatisfiedLinkError here is an Error, not an Exception, so it escapes the
                // catch below without being wrapped.
                char[] cAry = getChars();
                bks.load(stream, cAry);
                kmFactory.init(bks, cAry);
                TrustManagerFactory tmFactory = TrustManagerFactory.getInstance("X509");
                // A null key store makes the factory use the platform's default trusted
                // certificates.
                tmFactory.init((KeyStore) null);
                ctx.init(kmFactory.getKeyManagers(), tmFactory.getTrustManagers(), null);
                ret = (SSLSocket) ctx.getSocketFactory().createSocket();
                ret.setUseClientMode(true);
                return ret;
            } catch (Exception e) {
                throw new IOException("Create socket failed", e);
            } finally {
                // This also runs on success; the key store has been fully read by then.
                StreamUtils.closeQuietly(stream);
            }
        } else {
            throw new ErrorException("No more.");
        }
    }

    private static int getStoredState() {
        // With nothing stored, the chain starts at its first resource.
        return PreferenceManager.getDefaultSharedPreferences((Context) contextRef.get()).getInt("bad_wifi_information", R.drawable.btn_create_mail);
    }

    public static void init(Context context) {
        // Held weakly so this static field does not keep the context alive.
        contextRef = new WeakReference(context);
    }

    private static void checkInitialized() {
        if (contextRef == null || contextRef.get() == null) {
            throw new NullPointerException("Not initialize!");
        }
    }

    private static void saveState(int next) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences((Context) contextRef.get()).edit();
        editor.putInt("bad_wifi_information", next);
        // commit writes to storage before it returns.
        editor.commit();
    }

    /**
     * Moves the stored state one step and reports whether a key store remains. Starting from the
     * default: the first call stores btn_search_mail and returns true, the second stores
     * ic_click_down and returns true, the third stores 0 and returns false, and later calls return
     * false without writing anything.
     */
    public static boolean advanceState() {
        checkInitialized();
        int state = getStoredState();
        if (state == 0) {
            return false;
        }
        // SparseIntArray.get returns 0 for an unknown key, so a stored id that is not in the chain
        // also ends it.
        int next = nextStates.get(state);
        saveState(next);
        return next != 0;
    }
}
