/*
 * Declares an empty activity subclass that takes all its behaviour from
 * WeChatHelper.WxEntryActivity.
 */
package com.evvivia.cy.wxapi;

import com.lt.app.busi.WeChatHelper;

public class WXEntryActivity extends WeChatHelper.WxEntryActivity {
}
