package dao;

import java.util.List;

import entity.DelayIntentEntry;

public interface DelayIntentDao {
    void insert(DelayIntentEntry entry);

    List<DelayIntentEntry> getAll();

    void deleteAll();
}
