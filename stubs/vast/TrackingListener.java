// Stand-in for the ad SDK's tracking listener (not served); nothing is tracked or sent.
package vast;

public interface TrackingListener {
    void trackingEvents();

    void vastEventType();

    void estimatedSecondsProgressBar();

    void sendTrackingProgressUrl(double currentTime);
}
