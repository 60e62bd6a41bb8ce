package io.dcloud.feature.jpush;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Map;

/**
 * The push module of the page: JPushReceiver stores the last notification received and opened
 * here, and a tapped message reaches the page's click callback.
 */
public class JPushService extends UniModule {
	static String notificationTitle;
	static String notificationAlert;
	static Map<String, Object> notificationExtras;
	static String openNotificationTitle;
	static String openNotificationAlert;
	static Map<String, Object> openNotificationExtras;

	private static UniJSCallback clickCallback;

	@UniJSMethod(uiThread = false)
	public void setClickCallback(UniJSCallback callback) {
		clickCallback = callback;
	}

	/**
	 * The last notification received and the last one opened.
	 */
	@UniJSMethod(uiThread = false)
	public void getNotification(UniJSCallback callback) {
		JSONObject data = new JSONObject();
		data.put("notificationTitle", notificationTitle);
		data.put("notificationAlert", notificationAlert);
		data.put("notificationExtras", notificationExtras);
		data.put("openNotificationTitle", openNotificationTitle);
		data.put("openNotificationAlert", openNotificationAlert);
		data.put("openNotificationExtras", openNotificationExtras);
		if (callback != null) {
			callback.invokeAndKeepAlive(data);
		}
	}

	/**
	 * Hands the tapped message's extras to the page.
	 */
	static void jumpClickOpen(MsgItem msgItem) {
		if (clickCallback != null) {
			clickCallback.invokeAndKeepAlive(JSON.toJSON(msgItem));
		}
	}
}
