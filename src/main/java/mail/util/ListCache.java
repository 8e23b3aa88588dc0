/*
 * Holds string-array rows and row lists by a Long key in two static insertion-ordered maps, shared
 * through one lock. Every public method takes that lock, and trimCache is only called while it is
 * held. Each put trims its map by about a tenth, oldest inserted entries first, once the map
 * reaches a fixed size.
 */
package mail.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class ListCache
{
  /**
   * Two-argument constructor keeps insertion order, so reads do not move an entry and trimming
   * removes the earliest inserted keys.
   */
  private static LinkedHashMap<Long, String[]> itemCache = new LinkedHashMap(1000, 0.75F);
  private static LinkedHashMap<Long, ArrayList<String[]>> listCache = new LinkedHashMap(500, 0.75F);
  private static Object lock = new Object();

  public static void clearAll()
  {
    synchronized(lock)
    {
      itemCache.clear();
      listCache.clear();
    }
  }

  /**
   * true clears the item map, false the list map.
   */
  public static void clearCache(boolean paramBoolean)
  {
      synchronized(lock) {
          LinkedHashMap<Long, ?> linkedHashMap;
          if (paramBoolean) {
              linkedHashMap = itemCache;
          } else {
              linkedHashMap = listCache;
          }
          linkedHashMap.clear();
      }
  }

  public static String[] getItem(Long paramLong)
  {
      synchronized(lock) {
        return itemCache.get(paramLong);
      }
  }

  public static ArrayList<String[]> getList(Long paramLong)
  {
      synchronized(lock) {
          return listCache.get(paramLong);
      }
  }

  // drops the oldest entries until about 90 % of the current size is left
  private static void trimCache(boolean paramBoolean)
  {
    int j = (paramBoolean ? itemCache : listCache).size();
    int k = (int)Math.round(j * 0.9D);
    if (j > k)
    {
      // For the item map at 749 entries, k = round(674.1) = 674, so 75 entries are removed.
      int i2 = j - k;
      Iterator localIterator = (paramBoolean ? itemCache : listCache).entrySet().iterator();
      while (localIterator.hasNext() && i2 > 0)
      {
        i2--;
        localIterator.next();
        localIterator.remove();
      }
    }
  }

  public static void putItem(Long paramLong, String[] paramArrayOfString)
  {
      synchronized(lock) {
          LinkedHashMap<Long, String[]> linkedHashMap = itemCache;
          linkedHashMap.put(paramLong, paramArrayOfString);
          float f = 749.0F;
          int i = itemCache.size();
          // Size grows by at most one per put, so it reaches exactly 749 and trims back to 674;
          // the map never holds more than 749 entries.
          if (i == f) {
              trimCache(true);
          }
      }
  }

  public static void putList(Long paramLong, ArrayList<String[]> paramArrayList)
  {
      synchronized(lock) {
          LinkedHashMap<Long, ArrayList<String[]>> linkedHashMap = listCache;
          linkedHashMap.put(paramLong, paramArrayList);
          float f = 374.0F;
          int i = listCache.size();
          // At 374 list entries round(336.6) = 337 remain, removing 37.
          if (i == f) {
              trimCache(false);
          }
      }
  }

  /**
   * The boolean picks the map as in clearCache: true for items, false for lists.
   */
  public static void removeItem(Long paramLong, boolean paramBoolean)
  {
      synchronized(lock) {
          LinkedHashMap<Long, ?> linkedHashMap;
          if (paramBoolean) {
              linkedHashMap = itemCache;
          } else {
              linkedHashMap = listCache;
          }
          linkedHashMap.remove(paramLong);
      }
  }
}
