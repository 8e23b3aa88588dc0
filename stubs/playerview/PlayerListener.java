// Stand-in for the ad SDK's player listener type (not served).
package playerview;

public interface PlayerListener {
}
