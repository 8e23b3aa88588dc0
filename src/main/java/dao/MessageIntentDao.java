package dao;

import records.MessageIntentRecord;

public interface MessageIntentDao {
    void insert(MessageIntentRecord record);

    MessageIntentRecord findById(int id);

    void delete(MessageIntentRecord record);
}
