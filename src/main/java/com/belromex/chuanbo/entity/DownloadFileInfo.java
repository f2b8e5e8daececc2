/*
 * Read-only file data: id, name, size, time and file MD5. There are no setters or constructor
 * parameters, so fields stay null unless set by reflection, as Gson does.
 */
package com.belromex.chuanbo.entity;

/**
 * selectFileInfoById 返回的文件信息
 */
public class DownloadFileInfo {

    private String id;

    private String name;

    private Long size;

    private String time;

    private String fileMd5;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Long getSize() {
        return size;
    }

    public String getTime() {
        return time;
    }

    public String getFileMd5() {
        return fileMd5;
    }
}
