package app.folder;

/**
 * Drawable names of the folder icons, by icon index. The last one stands for any other index.
 */
public final class FolderIcons {

    public static final String[] ICON_NAMES = {
        "read_envelope", "read_sms", "ic_message_sent", "ic_draft", "ic_folder_at_file_selector"
    };

    private FolderIcons() {
    }
}
