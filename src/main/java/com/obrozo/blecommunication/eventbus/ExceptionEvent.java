/*
 * Wraps one exception event as a plain Object, which readers must cast back to its type.
 */
package com.obrozo.blecommunication.eventbus;

public class ExceptionEvent {
	/** 异常事件 */
	private Object exceptionEvent;

	public ExceptionEvent(Object exceptionEvent) {
		this.exceptionEvent = exceptionEvent;
	}

	public Object getExceptionEvent() {
		return exceptionEvent;
	}

}
