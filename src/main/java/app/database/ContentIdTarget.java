package app.database;

/**
 * Told when the content id of an attachment it shows is set, so it can refer to the part as
 * "cid:" plus that id.
 */
public interface ContentIdTarget {
    void onContentIdChanged(String contentId);
}
