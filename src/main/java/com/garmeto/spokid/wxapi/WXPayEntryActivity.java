package com.garmeto.spokid.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

/**
 * WeChat Pay callback entry.
 */
public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
