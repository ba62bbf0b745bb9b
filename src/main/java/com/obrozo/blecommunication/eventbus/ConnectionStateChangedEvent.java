/*
 * Holds one integer connection or bond state, set only in the constructor.
 */
package com.obrozo.blecommunication.eventbus;

public class ConnectionStateChangedEvent {
	/** 当前的连接/绑定状态 */
	private int curState;

	public ConnectionStateChangedEvent(int curState) {
		this.curState = curState;
	}

	public int getCurState() {
		return curState;
	}

}
