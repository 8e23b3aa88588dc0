// Stand-in for the ad SDK's load listener type, named AddressUtil in privonia.ads.AdLoader.load
// (the SDK is not served; nothing implements or calls AdLoader). Not the app's mail.util.AddressUtil.
package privonia.ads;

public interface AddressUtil {
}
