/*
 * Stand-in for the Getui push SDK (com.igexin.sdk), which no registry serves. The push server is
 * not rebuilt: only the members this app calls, see README "Stand-ins".
 */
package com.igexin.sdk.message;

/** A pass-through message: the payload the app's server sent. */
public class GTTransmitMessage {
    private final String taskId;
    private final byte[] payload;

    public GTTransmitMessage(String taskId, byte[] payload) {
        this.taskId = taskId;
        this.payload = payload;
    }

    public String getTaskId() {
        return taskId;
    }

    public byte[] getPayload() {
        return payload;
    }
}
