package app.mail.compose;

/**
 * Path, display name, size and MIME type of a file, as the media store gives them.
 */
public class FileInfo {

    private String path;
    private String name;
    private long size;
    private String mimeType;

    public String getPath() {
        return path;
    }

    public void setFilePath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setDisplayName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
