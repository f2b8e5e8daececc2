package com.belromex.chuanbo.wxapi;

/**
 * 微信支付结果的入口，处理方式同 WXEntryActivity
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
