/*
 * Turns a URL into a video id by sending one GET without following redirects and taking the last
 * path segment of the Location header. loadAsync runs that lookup on a background thread and posts
 * the result to the main thread. getHtml wraps the id taken straight from the given URL between
 * two string resources. showYouTube opens the id with a view intent and retries with a second URI
 * prefix when no activity handles the first.
 */
package app.mail.compose;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import mail.util.LogUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.norvemex.mb.mail.R;

/**
 * YouTube URL 処理のヘルパークラス
 */
public class YouTubeHelper {

    // メインスレッドハンドラ
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * YouTube ID 取得のコールバックインターフェース
     */
    public interface Callback {

        void onLoaded(String videoId);
    }

    /** YouTube ID 取得のタスク */
    private class LoadTask implements Runnable {
        /**
         * May be null, in which case the result is dropped.
         */
        private Callback callback;
        private String url;
        /**
         * Stays null if the request or the extraction fails, and null is still delivered.
         */
        private String videoId;

        /**
         * コンストラクター
         * 
         * @param callback コールバック
         * @param url 変換するURL
         * 
         */
        public LoadTask(Callback callback, String url) {
            this.callback = callback;
            this.url = url;
        }

        @Override
        public void run() {
            LogUtil.traceOut("==YouTubeUrl==", "run");
            try {
                // A response with no Location header returns null here; getYouTubeId then throws
                // on it, the catch below logs it, and the callback gets null.
                String processedUrl = getYouTubeUrl(url);
                videoId = getYouTubeId(processedUrl);
            } catch (Exception e) {
                LogUtil.errorWithThrowable("==YouTubeUrl==", "execute error.", e);
            } finally {
                // Posting from finally means the callback runs on the main thread even after an
                // error.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onLoaded(videoId);
                        }
                    }    
                });
            }
            LogUtil.traceIn("==YouTubeUrl==", "run");
        }
    }

    /**
     * 動画表示用の文字列を組み立てる
     *
     * @param url 変換するURL
     * @return 組み立てた文字列
     */
    public static String getHtml(Context context, String url) {
        LogUtil.flowOut("==YouTubeUrl==", "getHtml");
        String movieUrl = context.getString(R.string.movie_url);
        // No request is made here; the id is just the last path segment of the given URL.
        String youTubeId = getYouTubeId(url);
        String movieUrlEnd = context.getString(R.string.movie_url_end);
        LogUtil.flowIn("==YouTubeUrl==", "getHtml");
        return movieUrl + youTubeId + movieUrlEnd;
    }

    /**
     * YouTubeIdの抽出
     *
     * @param url 変換するURL
     * @return YouTubeのID
     */
    public static String getYouTubeId(String url) {
        LogUtil.traceOut("==YouTubeUrl==", "getYouTubeId");
        final String res[] = url.split("/", 0);
        String id = res[res.length-1];
        LogUtil.traceIn("==YouTubeUrl==", "getYouTubeId id = " + id);
        return id;
    }

    /**
     * YouTubeURLを取得
     *
     * @param url 変換するURL
     * @return YouTubeURL
     */
    public static String getYouTubeUrl(String url) throws IOException {
        LogUtil.traceOut("==YouTubeUrl==", "getYouTubeUrl");
        HttpURLConnection huc = (HttpURLConnection) new URL(url).openConnection();
        huc.setRequestMethod("GET");
        // Redirects are off so the header read below comes from the first response, the redirect
        // itself.
        huc.setInstanceFollowRedirects(false);
        String location;
        try {
            huc.connect();
            location = huc.getHeaderField("location");
        } finally {
            // The connection is closed even when connect or the header read throws.
            huc.disconnect();
        }
        LogUtil.traceIn("==YouTubeUrl==", "getYouTubeUrl location = " + location);
        return location;
    }

    /**
     * YouTube ID を非同期で取得
     *
     * @param callback コールバック
     * @param url ソースとなるURL
     */
    public void loadAsync(Callback callback, String url) {
        LogUtil.flowOut("==YouTubeUrl==", "load");
        // Each call makes its own executor; shutdown after submit still lets the queued task
        // finish and then lets the thread end.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new LoadTask(callback, url));
        executor.shutdown();
        LogUtil.flowIn("==YouTubeUrl==", "load");
    }

    public void showYouTube(Context context, String id) {
        LogUtil.traceOut("==YouTubeUrl==", "showYouTube id = " + id);
        Intent intent;
        try {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(context.getResources().getString(R.string.youtube_intent) + id));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Only reached when the first URI has no handler; an ActivityNotFoundException from
            // this second start goes to the caller.
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(context.getResources().getString(R.string.youtube_url) + id));
            context.startActivity(intent);
        }
        LogUtil.traceIn("==YouTubeUrl==", "showYouTube");
    }
}
