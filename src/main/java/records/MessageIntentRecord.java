package records;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One row of the MessageIntent table: an SMS intent stored under the id that travels in the work's
 * input data.
 */
@Entity(tableName = "MessageIntent")
public class MessageIntentRecord {
    @PrimaryKey
    public int id;

    @ColumnInfo(name = "intent_byteArray")
    public byte[] intentData;
}
