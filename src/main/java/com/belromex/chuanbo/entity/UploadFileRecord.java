/*
 * Read-only upload record holding a file id and a creation time, both as strings, with getters
 * only.
 */
package com.belromex.chuanbo.entity;

/**
 * generateIdByFileMd5 返回的上传记录
 */
public class UploadFileRecord {

    private String fileId;

    private String createTime;

    public String getFileId() {
        return fileId;
    }

    public String getCreateTime() {
        return createTime;
    }
}
