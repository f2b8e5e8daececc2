/*
 * Handles push SDK callbacks. The client id is saved under "notification_id" in the "notification"
 * preferences. Each transmitted payload is parsed as JSON with "type" and "time", and messages not
 * newer than the last accepted time are dropped. Type "0" starts the call ring and any other type
 * stops it. The other callbacks do nothing or only log.
 */
package com.belromex.chuanbo.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

import app.download.CallRingHelper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class CustomIntentService extends GTIntentService {

    /**
     * Static, so it is shared by every instance in the process and resets when the process
     * restarts. Starting at -1 lets any first message with time 0 or more through.
     */
    private static Long lastMessageTime = -1L;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onReceiveServicePid(Context context, int pid) {
    }

    @Override
    public void onReceiveClientId(Context context, String clientid) {
        Log.e("intentSer", "onReceiveClientId -> " + "clientid = " + clientid);
        SharedPreferences preferences = context.getSharedPreferences("notification", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("notification_id", clientid);
        // commit writes synchronously, so the id is on disk before this callback returns.
        editor.commit();
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        byte[] payload = msg.getPayload();
        // Decodes with the platform default charset.
        String pushText = new String(payload);
        Log.d("intentSer", "receiver payload = " + pushText);

        String taskid = msg.getTaskId();
        Log.d("intentSer", "taskid = " + taskid);

        // Malformed JSON or a non-object payload throws here. Objects lacking "type" or "time" are
        // ignored without logging.
        JsonObject jsonObject = JsonParser.parseString(pushText).getAsJsonObject();
        if (jsonObject.has("type") && jsonObject.has("time")) {
            String pushType = jsonObject.get("type").getAsString();
            Long pushTime = jsonObject.get("time").getAsLong();
            // 忽略不比上一条更新的消息
            if (pushTime <= lastMessageTime) {
                Log.d("intentSer", "消息过时，taskid" + taskid);
                return;
            }
            lastMessageTime = pushTime;
            if ("0".equals(pushType)) {
                CallRingHelper.startCallRing(context);
            } else {
                CallRingHelper.stopCallRing(context);
            }
        }
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
    }

    @Override
    public void onNotificationMessageArrived(Context context, GTNotificationMessage msg) {
        String taskid = msg.getTaskId();
        msg.getMessageId();
        Log.d("intentSer", "taskid = " + taskid);
    }

    @Override
    public void onNotificationMessageClicked(Context context, GTNotificationMessage msg) {
    }

}
