/*
 * Stand-in for the Getui push SDK (com.igexin.sdk), which no registry serves. The push server is
 * not rebuilt: only the members this app calls, see README "Stand-ins".
 */
package com.igexin.sdk.message;

public class GTNotificationMessage {
    private final String taskId;
    private final String messageId;

    public GTNotificationMessage(String taskId, String messageId) {
        this.taskId = taskId;
        this.messageId = messageId;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getMessageId() {
        return messageId;
    }
}
