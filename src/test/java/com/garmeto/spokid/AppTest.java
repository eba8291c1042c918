/*
 * Checks that starting the host gives CallBack's shared instance the host's application, and that
 * opening the two WeChat entry screens logs each as exported and finishing with result code 0.
 */
package com.garmeto.spokid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.kj.kj_audiov2.CallBack;

import example.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void startRunsThePluginHook() throws Exception {
        Host host = new Host(true, false);
        assertSame(host.app, CallBack.getInstance().application);
    }

    @Test
    public void weChatScreensEndThroughTheStandIns() throws Exception {
        Host host = new Host(true, false);
        host.openScreen("wxLogin", ".wxapi.WXEntryActivity");
        host.openScreen("wxPay", ".wxapi.WXPayEntryActivity");
        // Log lines follow the order in which the screens opened; only the pay screen also reports
        // paid as false.
        assertEquals("{\"exported\":true,\"finishing\":true,\"resultCode\":0}", host.lines.get(0).getString("data"));
        assertEquals("{\"exported\":true,\"finishing\":true,\"resultCode\":0,\"paid\":false}", host.lines.get(1).getString("data"));
    }
}
