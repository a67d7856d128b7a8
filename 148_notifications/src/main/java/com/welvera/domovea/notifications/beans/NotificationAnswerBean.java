/*
 * Records one answer to a notification: the boolean answer, the time it was given and the
 * username, all fixed at construction. The public string constants hold the property names used in
 * the @Getter annotations. Their values match the names in the @Constructor list, so each getter
 * and its constructor argument share one key.
 */
package com.welvera.domovea.notifications.beans;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;

public class NotificationAnswerBean {

	public final static String ANSWER="answer";

	private boolean				answer;
	
	public final static String TIMESTAMP="timestamp";

	private long				timestamp;
	
	public final static String USERNAME="username";
	
	private String				username;

	@Constructor({"answer", "timestamp", "username"})
	public NotificationAnswerBean(boolean pAnswer, long pTime, String pUsername) {
		super();
		this.answer = pAnswer;
		this.timestamp = pTime;
		this.username = pUsername;
	}

	@Getter(NotificationAnswerBean.ANSWER)
	@Description("Get notification answer.")
	public boolean getAnswer() {
		return answer;
	}

	@Getter(NotificationAnswerBean.TIMESTAMP)
	@Description("Get notification acknowldgment timestamp")
	public long getTimestamp() {
		return timestamp;
	}

	@Getter(NotificationAnswerBean.USERNAME)
	@Description("Get name of the user that acknowledged")
	public String getUsername() {
		return username;
	}
}
