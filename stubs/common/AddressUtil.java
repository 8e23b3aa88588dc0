// Stand-in for the ad SDK's error (not served), named common.AddressUtil in the SDK's video player: an
// exception with the SDK's error code. Not the app's mail.util.AddressUtil.
package common;

public class AddressUtil extends Exception {
    private final int errorCode;

    public AddressUtil(int errorCode) {
        super("ad error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
