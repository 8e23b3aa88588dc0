/*
 * Declares the Room database for MessageIntent rows and keeps a single shared instance of it.
 */
package jp.norvemex.mb.mail.util.room;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import dao.MessageIntentDao;

public abstract class MessageIntentDatabase extends RoomDatabase {
    private static volatile MessageIntentDatabase instance;

    public abstract MessageIntentDao getMessageIntentDao();

    /**
     * The instance is built once under a class lock. It uses the application context so it never
     * holds an activity. fallbackToDestructiveMigration lets Room drop and recreate the tables,
     * losing their rows, when the version changes and no migration is given.
     */
    public static MessageIntentDatabase getInstance(Context ctx) {
        if (instance == null) {
            synchronized (MessageIntentDatabase.class) {
                if (instance == null) {
                    instance = (MessageIntentDatabase) Room.databaseBuilder(ctx.getApplicationContext(), MessageIntentDatabase.class, "Message_QueueIntent.db").fallbackToDestructiveMigration().build();
                }
            }
        }
        return instance;
    }
}
