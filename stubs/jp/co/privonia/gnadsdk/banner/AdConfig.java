// Stand-in for the ad SDK's banner configuration (not served): GNAdView takes one and reads nothing.
package jp.co.privonia.gnadsdk.banner;

public class AdConfig {
}
