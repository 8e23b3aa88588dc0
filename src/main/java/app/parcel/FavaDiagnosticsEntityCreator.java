/*
 * Rebuilds a FavaDiagnosticsEntity from a parcel written as a framed object. Each field starts
 * with a header holding its id. Ids 1, 2 and 3 fill the version code, namespace and type number.
 * Other ids are skipped, and fields that never appear keep 0 or null. The read must end exactly at
 * the frame's end.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcelutil.ParcelReader;

import com.google.android.gms.common.server.FavaDiagnosticsEntity;

public final class FavaDiagnosticsEntityCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.readObjectHeader(parcel);
        int versionCode = 0;
        String namespace = null;
        int typeNum = 0;
        // Fields may come in any order; the last value for a repeated id wins.
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    versionCode = ParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    namespace = ParcelReader.readString(parcel, header);
                    break;
                case 3:
                    typeNum = ParcelReader.readInt(parcel, header);
                    break;
                default:
                    // Skipping moves the position past the unknown field, so the loop still
                    // advances.
                    ParcelReader.skipField(parcel, header);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new FavaDiagnosticsEntity(versionCode, namespace, typeNum);
    }

    @Override
    public final Object[] newArray(int size) {
        return new FavaDiagnosticsEntity[size];
    }
}
