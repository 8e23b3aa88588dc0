// Stand-in for the ad SDK's native player listener type (not served).
package nativeplayer;

public interface NativeListener {
}
