/*
 * Extends the same WeChatHelper.WxEntryActivity base as WXEntryActivity and adds no behaviour of
 * its own.
 */
package com.evvivia.cy.wxapi;

import com.lt.app.busi.WeChatHelper;

public class WXPayEntryActivity extends WeChatHelper.WxEntryActivity {
}
