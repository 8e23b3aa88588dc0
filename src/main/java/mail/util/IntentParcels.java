package mail.util;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import androidx.work.Data;

public class IntentParcels {
    private static final String PARAM_INTENT_KEY = IntentParcels.class.getCanonicalName()+"@param_intent";;
    
    /** Wraps an Intent into {@link Data} as a marshalled parcel. */
    public static Data wrapIntent(Intent intent) {
        Data.Builder dataBuilder = new Data.Builder();
        Parcel parcel = Parcel.obtain();
        parcel.writeValue(intent);
        byte[] b = parcel.marshall();
        parcel.recycle();
        dataBuilder.putByteArray(PARAM_INTENT_KEY, b);
        return dataBuilder.build();
    }
    
    /**
     * Extracts a wrapped Intent as sent by {@link #wrapIntent(Intent)}, or an empty Intent if there is none.
     */
    public static Intent extractIntent(Data data) {
        byte[] b = data.getByteArray(PARAM_INTENT_KEY);
        // A missing key yields an empty Intent rather than null.
        if(null == b) {
            return new Intent();
        }
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(b, 0, b.length);
        // Rewinds so readValue starts at the first byte unmarshalled.
        parcel.setDataPosition(0);
        Intent intent = (Intent)parcel.readValue(Intent.class.getClassLoader());
        parcel.recycle();
        return intent;
    }

    public interface IntentReceiver {
        public void onReceive(Context context, Intent intent);
    }
}
