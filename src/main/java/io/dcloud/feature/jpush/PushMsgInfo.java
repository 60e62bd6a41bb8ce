package io.dcloud.feature.jpush;

/**
 * A custom push message: its title, text and the extras parsed from its EXTRA JSON.
 */
public class PushMsgInfo {
	private String title;
	private String msg_content;
	private MsgItem extras;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMsg_content() {
		return msg_content;
	}

	public void setMsg_content(String msg_content) {
		this.msg_content = msg_content;
	}

	public MsgItem getExtras() {
		return extras;
	}

	public void setExtras(MsgItem extras) {
		this.extras = extras;
	}
}
