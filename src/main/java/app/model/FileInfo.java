/*
 * Holds a file name and its size. Both fields are final, and the boxed Long size may be null.
 */
package app.model;

/**
 * 文件名与文件大小
 */
public class FileInfo {
    private final String name;
    private final Long size;

    public FileInfo(String name, Long size) {
        this.name = name;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public Long getSize() {
        return size;
    }
}
