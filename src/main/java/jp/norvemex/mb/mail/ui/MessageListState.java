/*
 * Holds a message list's checked ids, focused item and scroll position, and writes them to and
 * reads them from a Parcel so they survive recreation; the Parcel constructor must read the fields
 * in the same order that writeToParcel writes them.
 */
package jp.norvemex.mb.mail.ui;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a message list keeps across recreation: the checked messages, the focused one and the
 * scroll position.
 */
public class MessageListState implements Parcelable {

    /**
     * Starts empty rather than null, so a fresh state parcels as an empty array.
     */
    public long[] checkedIds = new long[0];
    public long selectedItemId = -1L;
    public int firstVisiblePosition;
    public int firstVisibleTop;

    public MessageListState() {
    }

    protected MessageListState(Parcel src) {
        checkedIds = src.createLongArray();
        selectedItemId = src.readLong();
        firstVisiblePosition = src.readInt();
        firstVisibleTop = src.readInt();
    }

    public void copyFrom(MessageListState state) {
        // The array is shared with the source, not copied, so later changes to its elements show
        // in both.
        checkedIds = state.checkedIds;
        selectedItemId = state.selectedItemId;
        firstVisiblePosition = state.firstVisiblePosition;
        firstVisibleTop = state.firstVisibleTop;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLongArray(checkedIds);
        dest.writeLong(selectedItemId);
        dest.writeInt(firstVisiblePosition);
        dest.writeInt(firstVisibleTop);
    }

    public static final Parcelable.Creator<MessageListState> CREATOR = new Parcelable.Creator<MessageListState>() {
        @Override
        public MessageListState createFromParcel(Parcel src) {
            return new MessageListState(src);
        }

        @Override
        public MessageListState[] newArray(int size) {
            return new MessageListState[size];
        }
    };
}
