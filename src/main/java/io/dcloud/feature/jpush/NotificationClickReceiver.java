/*
 * Handles a tap on a locally built notification by passing its MsgItem to JPushService, then
 * bringing PandoraEntry to the front.
 */
package io.dcloud.feature.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.dcloud.PandoraEntry;

/*
* 点击广播，进行跳转
* */

public class NotificationClickReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		MsgItem msgItem = (MsgItem) intent.getSerializableExtra("MsgItem");
		JPushService.jumpClickOpen(msgItem);
		switchForeGround(context);
	}
	private static void switchForeGround(Context context) {
		// 切换前台
		Intent entryIntent = new Intent(context, PandoraEntry.class);
		// SINGLE_TOP reuses the entry activity if it is already on top.
		entryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(entryIntent);
	}

}
