package jp.norvemex.mb.mail;

import static org.junit.Assert.fail;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * WorkManager is a process-wide singleton bound to the first application, while each test gets a new
 * one: the manager an earlier test left is stopped and waited for, so that its workers do not run on
 * into this test, and a new manager is started for this test's application, as in a new process.
 */
public final class TestWork {
    private TestWork() {
    }

    public static void fresh(Context app) throws InterruptedException {
        WorkManagerImpl old = WorkManagerImpl.getInstance();
        if (old != null && old.getApplicationContext() == app.getApplicationContext()) {
            settle(25);
            return;
        }
        if (old != null) {
            try {
                old.cancelAllWork().getResult().get();
            } catch (ExecutionException gone) {
                // The earlier test's database is closed: nothing of it runs on.
            }
            ThreadPoolExecutor workers = (ThreadPoolExecutor) old.getConfiguration().getExecutor();
            ThreadPoolExecutor tasks = (ThreadPoolExecutor) old.getConfiguration().getTaskExecutor();
            for (int i = 0; i < 1500 && (workers.getActiveCount() > 0 || tasks.getActiveCount() > 0
                    || old.getProcessor().hasWork()); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
        }
        // Under WorkManager's own lock, so that the app's threads cannot start a manager in between.
        synchronized (ReflectionHelpers.<Object>getStaticField(WorkManagerImpl.class, "sLock")) {
            ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
            ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
            WorkManager.initialize(app, new Configuration.Builder().build());
        }
        // What the app's start hands its workers (the delay checks) is done before the test begins.
        settle(25);
    }

    /**
     * At a test's end: runs the main looper until no worker has run for a second and a half (the
     * workers re-check each second), so that nothing of this test's work goes on into the next one.
     */
    public static void settle() throws InterruptedException {
        settle(75);
    }

    private static void settle(int quietPolls) throws InterruptedException {
        WorkManagerImpl work = WorkManagerImpl.getInstance();
        for (int quiet = 0, i = 0; work != null && quiet < quietPolls && i < 1500; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            quiet = work.getProcessor().hasWork() ? 0 : quiet + 1;
        }
    }

    /** Points the mail service's servers at this machine, where nothing listens, for a test whose mail work reaches them. */
    public static void pointMailServersNowhere(Context app) {
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("smtp_host", "localhost").putString("wifi_smtp_host", "localhost")
                .putString("imap_host", "localhost").putString("wifi_imap_host", "localhost").commit();
    }

    /** Brings up the network that the mail service's work waits for (a minute at most), so that the work ends with the test. */
    public static void bringUpMailNetwork(Context app) throws Exception {
        android.net.ConnectivityManager network = app.getSystemService(android.net.ConnectivityManager.class);
        until(() -> !org.robolectric.Shadows.shadowOf(network).getNetworkCallbacks().isEmpty());
        for (android.net.ConnectivityManager.NetworkCallback callback : org.robolectric.Shadows.shadowOf(network).getNetworkCallbacks()) {
            callback.onAvailable(network.getActiveNetwork());
        }
    }

    /** The intent that ServiceStarter handed, on S and later, to the one work tagged with its action. */
    public static android.content.Intent queuedIntent(Context app, String action) throws Exception {
        androidx.work.impl.WorkDatabase work = WorkManagerImpl.getInstance(app).getWorkDatabase();
        return java.util.concurrent.Executors.newSingleThreadExecutor().submit(() -> {
            // The enqueue itself runs on WorkManager's own executor.
            java.util.List<String> ids = work.workTagDao().getWorkSpecIdsWithTag(action);
            for (int i = 0; i < 100 && ids.isEmpty(); i++) {
                Thread.sleep(20);
                ids = work.workTagDao().getWorkSpecIdsWithTag(action);
            }
            org.junit.Assert.assertEquals(1, ids.size());
            return mail.util.IntentParcels.extractIntent(work.workSpecDao().getWorkSpec(ids.get(0)).input);
        }).get();
    }

    /** Runs the main looper (broadcasts, work starts) until done holds, for at most ten seconds. */
    public static void until(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500; i++) {
            if (done.call()) {
                return;
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        fail();
    }
}
