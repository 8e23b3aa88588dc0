package mail;

import java.util.ArrayList;

/**
 * What MailStore.fetch downloads: the structure, the envelope, or the bodies of single parts.
 */
public class FetchProfile {
    public enum FetchItem {
        ENVELOPE,
        STRUCTURE,
    }

    final ArrayList<FetchItem> items = new ArrayList<>();
    final ArrayList<MessagePart> parts = new ArrayList<>();

    public void add(FetchItem item) {
        items.add(item);
    }

    public void add(MessagePart part) {
        parts.add(part);
    }

    public void clear() {
        items.clear();
        parts.clear();
    }
}
