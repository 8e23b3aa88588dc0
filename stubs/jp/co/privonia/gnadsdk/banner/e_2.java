// Stand-in for an obfuscated ad SDK type (jp.co.privonia.gnadsdk.banner.e_2, the "formatter" parameter
// of privonia.ads.AdLoader.load); the SDK is not served and nothing implements or calls AdLoader.
package jp.co.privonia.gnadsdk.banner;

public class e_2 {
}
