/*
 * Wraps the WeChat open SDK for login, payment and webpage sharing. It uses one IWXAPI created
 * lazily from the configured app id. Login and pay register a one-shot local broadcast receiver,
 * then send the request. WxEntryActivity gets WeChat's response and broadcasts k_SUCCESS and
 * k_MESSAGE under the matching action, which the receiver turns into listener code 0 or 100. Share
 * responses skip broadcasts and go straight to the ShareManager instance.
 */
package com.lt.app.busi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.lt.app.App;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.evvivia.cy.R;

public class WeChatHelper {

    public interface WxAuthListener {

        void onAuthResult(int error, String message);
    }

    /**
     * Action names carry the app's own prefix so that the local broadcasts are specific to this
     * app.
     */
    public static final String payRespAction = App.getInstance().getActionPrefix() + ".WX_PAY_RESP";
    public static final String authRespAction = App.getInstance().getActionPrefix() + ".WX_AUTH_RESP";
    /**
     * Created on the first getApi() call with a non-empty app id, then reused for the life of the
     * process.
     */
    private static IWXAPI api = null;

    public static void sendAuthRequest(Context context, final WxAuthListener listener) {
        IWXAPI api = getApi();
        if (api == null) {
            // The listener is called at once with code 100 when no app id is configured or WeChat
            // is not installed, and no request is sent.
            listener.onAuthResult(100, "No Configuration");
            return;
        }

        if (!api.isWXAppInstalled()) {
            listener.onAuthResult(100, App.getStr(R.string.wx_not_install));
            return;
        }

        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver removes itself on its first broadcast, so each request yields at
                // most one callback.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                if (authRespAction.equals(intent.getAction())) {
                    boolean success = intent.getBooleanExtra("k_SUCCESS", false);
                    String message = intent.getStringExtra("k_MESSAGE");
                    // On success the message is the authorization code from WeChat; on failure it
                    // is WeChat's error string.
                    listener.onAuthResult(success ? 0 : 100, message);
                }
            }
        }, new IntentFilter(authRespAction));
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The state value is the current millisecond time.
        req.state = String.valueOf(System.currentTimeMillis());
        api.sendReq(req);
    }

    public static final void sendPayRequest(String appId, String partnerId, String prepayId, String nonceStr, String packageValue, String timeStamp, String sign, Context context, final WxAuthListener listener) {
        IWXAPI api = getApi();
        if (api == null) {
            listener.onAuthResult(100, "No Configuration");
            return;
        }

        if (!api.isWXAppInstalled()) {
            listener.onAuthResult(100, App.getStr(R.string.wx_not_install));
            return;
        }

        // Minimum WeChat API level that supports payment
        if (api.getWXAppSupportAPI() < Build.PAY_SUPPORTED_SDK_INT) {
            listener.onAuthResult(100, App.getStr(R.string.wx_not_support));
            return;
        }

        // Registered before sendReq so that a fast response cannot arrive before the receiver
        // exists.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                if (payRespAction.equals(intent.getAction())) {
                    boolean success = intent.getBooleanExtra("k_SUCCESS", false);
                    String message = intent.getStringExtra("k_MESSAGE");
                    listener.onAuthResult(success ? 0 : 100, message);
                }
            }
        }, new IntentFilter(payRespAction));

        PayReq req = new PayReq();
        req.appId = appId;
        req.partnerId = partnerId;
        req.prepayId = prepayId;
        req.nonceStr = nonceStr;
        req.timeStamp = timeStamp;
        req.packageValue = packageValue;
        req.sign = sign;
        req.extData = "wxPay";
        api.sendReq(req);
    }


    /**
     * Silently does nothing without an app id; the outcome arrives later in
     * WxEntryActivity.onResp.
     */
    public static final void shareWebpage(boolean toTimeline, ShareManager.ShareInfo shareInfo, Bitmap thumb) {
        IWXAPI api = getApi();
        if (api == null) {
            return;
        }

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareInfo.url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = shareInfo.title;
        msg.description = shareInfo.summary;
        // Uses the launcher icon when no thumbnail was loaded.
        msg.setThumbImage(thumb != null ? thumb
                : BitmapFactory.decodeResource(App.getInstance().getResources(), R.mipmap.ic_launcher));

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction id is the millisecond clock, prefixed with "Timeline" for timeline
        // shares.
        req.transaction = (toTimeline ? "Timeline" : "") + System.currentTimeMillis();
        req.message = msg;
        req.scene = toTimeline ? SendMessageToWX.Req.WXSceneTimeline
                : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }


    public static final boolean isSupported() {
        return true;
    }

    public static boolean isWxInstalled() {
        IWXAPI api = getApi();
        return api != null && api.isWXAppInstalled();
    }

    /**
     * Returns null while the app id is empty. Once created, the instance is returned without
     * checking the id again.
     */
    private static IWXAPI getApi() {
        String wxAppId = App.getInstance().getWxAppId();
        if (TextUtils.isEmpty(wxAppId)) {
            return null;
        }

        if (api == null) {
            api = WXAPIFactory.createWXAPI(App.getInstance(), wxAppId, false);
            api.registerApp(wxAppId);
        }

        return api;
    }

    /**
     * WeChat delivers every response to this activity, which dispatches by response type and then
     * closes.
     */
    public static class WxEntryActivity extends Activity implements IWXAPIEventHandler {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            IWXAPI api = getApi();
            if (api != null) {
                api.handleIntent(getIntent(), this);
            }
        }

        @Override
        protected void onNewIntent(Intent intent) {
            super.onNewIntent(intent);
            // setIntent keeps getIntent() in step with the latest response when the activity is
            // reused.
            setIntent(intent);
            IWXAPI api = getApi();
            if (api != null) {
                api.handleIntent(intent, this);
            }
        }

        @Override
        public void onReq(BaseReq req) {
        }

        @Override
        public void onResp(BaseResp resp) {
            // Payment results become a broadcast for the receiver registered in sendPayRequest;
            // success means ERR_OK.
            if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
                Intent intent = new Intent(payRespAction);
                intent.putExtra("k_SUCCESS", (resp.errCode == BaseResp.ErrCode.ERR_OK));
                intent.putExtra("k_MESSAGE", resp.errStr);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } else if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
                // Share results go to ShareManager directly, and nothing happens when no instance
                // exists.
                ShareManager mgr = ShareManager.getInstance();
                if (mgr != null) {
                    mgr.onShareResult((resp.errCode == BaseResp.ErrCode.ERR_OK), null);
                }
            } else if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
                SendAuth.Resp authResp = (SendAuth.Resp) resp;
                boolean success = authResp.errCode == BaseResp.ErrCode.ERR_OK;
                String message = success ? authResp.code : authResp.errStr;
                Intent intent = new Intent(authRespAction);
                intent.putExtra("k_SUCCESS", success);
                intent.putExtra("k_MESSAGE", message);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
            // The activity finishes after every response, whatever its type.
            finish();
        }

    }
}
