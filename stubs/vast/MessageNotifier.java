// Stand-in for the ad SDK's loading listener (not served).
package vast;

public interface MessageNotifier {
    void onLoadingStart();

    void onLoadingFinish();

    void onPlayStart();
}
