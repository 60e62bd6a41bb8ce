/*
 * Carries a pushed message's extra fields, parsed from JSON and passed between receivers as a
 * Serializable.
 */
package io.dcloud.feature.jpush;

import java.io.Serializable;

/*推送消息的类
*
* */
public class MsgItem implements Serializable {
	public String id;
	public String recordId;
	public String orgId;
	public String personsId;
	public String shutdownId;
	public String attendTime;
	public int messageType;
    public MsgItem() { }
}
