package entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One row of the DelayIntent table: an intent held back while transactions are paused, stored as
 * the bytes of IntentCodec.marshall.
 */
@Entity(tableName = "DelayIntent")
public class DelayIntentEntry {
    // 0 lets the database assign the next id.
    @PrimaryKey(autoGenerate = true)
    public int uid;

    @ColumnInfo(name = "intent_byteArray")
    public byte[] intentData;
}
