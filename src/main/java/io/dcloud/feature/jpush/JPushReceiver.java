/*
 * Turns JPush broadcasts into app behaviour, routing on the intent action. Custom messages become
 * local notifications whose tap broadcasts the parsed MsgItem to NotificationClickReceiver.
 * Received notifications have their title, alert and extras copied into static fields on
 * JPushService. Opened notifications store the same data both here and on JPushService, then
 * relaunch the app.
 */
package io.dcloud.feature.jpush;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.alibaba.fastjson.JSONObject;
import com.ixvelin.lwgl.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class JPushReceiver extends BroadcastReceiver {
	private static final String TAG = "JPushReceiver";
	/**
	 * Overwritten on each opened notification and mirrored into JPushService by the same
	 * assignment.
	 */
	static Map<String, Object> openNotificationExtras = new HashMap<>();
	static String openNotificationTitle;
	static String openNotificationAlert;


	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.e("onReceive",action);
		if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(action)) {
			handlingMessageReceive(context, intent);
		} else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(action)) {
			handlingNotificationReceive(context, intent);
		} else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(action)) {
			handlingNotificationOpen(context, intent);
		}else {
			Log.d(TAG, "Unhandled intent - " + action);
		}
	}

	private void handlingMessageReceive(Context context, Intent intent) {
		// A channel is required before posting on API 26 and later, and it must use the same ID
		// the builder below uses.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel groupChannel = new NotificationChannel("com.ixvelin.lwgl.ju",
					"推送消息通知", NotificationManager.IMPORTANCE_HIGH);
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if(notificationManager!=null)
				notificationManager.createNotificationChannel(groupChannel);
		}
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		PushMsgInfo msgInfo = getMessage(intent);
		Intent clickIntent = new Intent(context, NotificationClickReceiver.class);
		// MsgItem is Serializable, so it can ride in the extra; it is null when the JSON extras
		// failed to parse.
		clickIntent.putExtra("MsgItem",msgInfo.getExtras());
		clickIntent.putExtra("intent",intent);
		// A random request code keeps each PendingIntent distinct; a shared code with
		// FLAG_UPDATE_CURRENT would make older notifications carry the latest message's extras.
		PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context,
				UUID.randomUUID().hashCode(),clickIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder=new
				NotificationCompat.Builder(context,"com.ixvelin.lwgl.ju")
				.setContentText(msgInfo.getMsg_content())
				.setTicker(msgInfo.getTitle())
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentTitle(msgInfo.getTitle())
				.setPriority(Notification.PRIORITY_DEFAULT)
				.setOngoing(false)
				.setDefaults(Notification.DEFAULT_ALL)
				.setSmallIcon(R.mipmap.ic_launcher);
		builder.setContentIntent(clickPendingIntent);
		// Post-increment gives each notification its own ID, so new ones stack instead of
		// replacing earlier ones.
		if(notificationManager!=null)
			notificationManager.notify(id++,builder.build());
	}
	/**
	 * Starts at 0 and lives only as long as the process, so IDs restart after a process restart.
	 */
	private static int id=0;
	private void handlingNotificationOpen(Context context, Intent intent) {
		// The chained assignment writes the same value to this class and to JPushService.
		openNotificationTitle =JPushService.openNotificationTitle= intent.getStringExtra("cn.jpush.android.NOTIFICATION_CONTENT_TITLE");
		openNotificationAlert =JPushService.openNotificationAlert= intent.getStringExtra("cn.jpush.android.ALERT");
		openNotificationExtras = JPushService.openNotificationExtras =getExtras(intent);

		//重新打开
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// NEW_TASK is needed because the activity is started from a receiver context rather than
		// an activity.
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(launchIntent);
	}
	private void handlingNotificationReceive(Context context, Intent intent) {
		// Only records the data; nothing is shown from here.
		JPushService.notificationTitle  = intent.getStringExtra("cn.jpush.android.NOTIFICATION_CONTENT_TITLE");
		JPushService.notificationAlert  = intent.getStringExtra("cn.jpush.android.ALERT");
		JPushService.notificationExtras  = getExtras(intent);
	}
	/**
	 * These keys are left out of the extras map built by getExtras.
	 */
	private static final List<String> IGNORED_EXTRAS_KEYS = Arrays.asList(
			"cn.jpush.android.TITLE",
			"cn.jpush.android.MESSAGE",
			"cn.jpush.android.APPKEY",
			"cn.jpush.android.NOTIFICATION_CONTENT_TITLE"
	);

	private Map<String, Object> getExtras(Intent intent) {
		Map<String, Object> extrasMap = new HashMap<>();

		// The notification ID is read as an int with 0 as the default. Every other key is read as
		// a String, which gives null for values of other types.
		for (String key : intent.getExtras().keySet()) {
			if (IGNORED_EXTRAS_KEYS.contains(key)) {
			} else if(key.equals("cn.jpush.android.NOTIFICATION_ID")){
				extrasMap.put(key,intent.getIntExtra(key,0));
				Log.i(TAG, key + ":" + intent.getIntExtra(key,0));
			}else{
				extrasMap.put(key,intent.getStringExtra(key));
				Log.i(TAG, key + ":" + intent.getStringExtra(key));
			}
		}
		return extrasMap;
	}

	private PushMsgInfo getMessage(Intent intent) {
		// 获取内建消息参数
		Bundle data = intent.getExtras();
		// 内建消息标题
		String title = data.getString("cn.jpush.android.TITLE");
		// 内建消息内容
		String content = data.getString("cn.jpush.android.MESSAGE");
		// 附加字段
		String extras = data.getString("cn.jpush.android.EXTRA");
		PushMsgInfo msgInfo=new PushMsgInfo();
		msgInfo.setTitle(title);
		msgInfo.setMsg_content(content);
		try {
			// Fastjson maps JSON keys onto MsgItem's public fields by name; on a parse error the
			// exception is printed and extras stay unset.
			MsgItem message = JSONObject.parseObject(extras, MsgItem.class);
			msgInfo.setExtras(message);
		}catch (Exception e){
			e.printStackTrace();
		}
		return msgInfo;
	}

}
