// Stand-in for the ad SDK's video player event (not served); no player sends one.
package core;

public class PlayerEvent {
}
