package com.garmeto.spokid.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

/**
 * WeChat login callback entry.
 */
public class WXEntryActivity extends AbsWXCallbackActivity {

}
