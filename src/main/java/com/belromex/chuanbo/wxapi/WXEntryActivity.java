/*
 * Activity that the WeChat SDK opens to deliver login, payment and share results. Each incoming
 * intent is passed to IWXAPI, which calls onReq or onResp. onResp stores errCode, errStr and, for
 * login, the auth code as JSON in the wx_info preferences, under a key chosen by response type,
 * then finishes. Requests and intents the SDK does not recognise just finish.
 */
package com.belromex.chuanbo.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接收微信登录、支付与分享的结果，分别保存到 wx_info 的 auth_info、pay_info、share_pay_info，
 * 由 MainActivity.onResume 交给页面
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The boolean argument is the SDK's signature-check option.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this result intent rather than the one that
        // first started the activity.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        // handleIntent returns false when the intent is not a WeChat message; the activity then
        // closes.
        if (!wxApi.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        JSONObject answer = new JSONObject();
        try {
            answer.put("errCode", resp.errCode);
            answer.put("errStr", resp.errStr);
            // Only login responses carry an authorization code.
            if (resp instanceof SendAuth.Resp) {
                answer.put("code", ((SendAuth.Resp) resp).code);
            }
        } catch (JSONException e) {
            // 字段名固定，不会出现
        }
        // Login results go to auth_info and payment results to pay_info. Any other response type
        // goes to share_pay_info. Each write overwrites the previous value under that key.
        String key = resp instanceof SendAuth.Resp ? "auth_info"
                : resp instanceof PayResp ? "pay_info" : "share_pay_info";
        // commit writes synchronously, so the value is already stored when the next screen resumes
        // after finish.
        getSharedPreferences("wx_info", Context.MODE_PRIVATE).edit().putString(key, answer.toString()).commit();
        finish();
    }
}
