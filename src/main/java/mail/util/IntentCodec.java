/*
 * Round-trips an intent through a Parcel: written out whole, then rebuilt by the creator the
 * caller passes.
 */
package mail.util;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Turns an intent into bytes for storage in a database, and back.
 */
public class IntentCodec {
    public static byte[] marshall(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        // The bytes are taken out as their own array before the parcel returns to the pool.
        parcel.recycle();
        return bytes;
    }

    public static <T> T unmarshall(byte[] bytes, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        // unmarshall leaves the position at the end; without rewinding, the creator would read
        // from there.
        parcel.setDataPosition(0);
        T result = creator.createFromParcel(parcel);
        parcel.recycle();
        return result;
    }
}
