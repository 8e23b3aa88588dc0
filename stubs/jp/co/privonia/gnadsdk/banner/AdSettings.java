// Stand-in for the ad SDK's banner settings (not served): GNAdView takes one and reads nothing.
package jp.co.privonia.gnadsdk.banner;

public class AdSettings {
}
