/*
 * Declares a Room database whose only access point is a DelayIntentDao.
 */
package jp.norvemex.mb.mail.util.room;

import androidx.room.RoomDatabase;

import dao.DelayIntentDao;

public abstract class DelayIntentDatabase extends RoomDatabase {
    public abstract DelayIntentDao getDelayIntentDao();
}
