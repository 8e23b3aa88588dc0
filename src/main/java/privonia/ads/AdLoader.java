/*
 * Contract for an ad unit: load with site and spot IDs, then show, hide, destroy.
 */
package privonia.ads;

import android.content.Context;
import android.os.Bundle;

import jp.co.privonia.gnadsdk.banner.e_2;

public interface AdLoader  {
	public void load(Context context, AddressUtil listener, String gfAD_SITE_ID, String gfAD_SPOT_ID, e_2 formatter, Bundle extras);
	public void show();
	public void hide();
	public void destroy();
}
