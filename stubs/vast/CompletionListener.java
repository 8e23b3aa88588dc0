// Stand-in for the ad SDK's completion listener (not served).
package vast;

import android.media.MediaPlayer;

public interface CompletionListener {
    void onCompletion(MediaPlayer mp);
}
