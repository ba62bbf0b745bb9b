package com.obrozo.blecommunication.eventbus;

public class BondEvent {
	/** 0 bond code, 1 serial number, 2 name, 3 bond result, 4 token */
	private int eventType;
	private Object value;
	private Object result;

	/**
	 * A type 3 event carries its TGbondResult in result; the other types carry their data in value,
	 * and the unused one is null.
	 */
	public BondEvent(int eventType, Object value, Object result) {
		this.eventType = eventType;
		this.value = value;
		this.result = result;
	}

	public int getEventType() {
		return eventType;
	}

	public Object getValue() {
		return value;
	}

	public Object getResult() {
		return result;
	}

}
