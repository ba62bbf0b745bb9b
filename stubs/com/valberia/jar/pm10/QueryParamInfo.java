/*
 * Stand-in for part of the maker's binary jar com.valberia.jar.pm10, which can't be had: a PM10
 * parameter reply as DevicePackManager parses it, with only the members PM10Sdk calls. Written
 * from its callers.
 */
package com.valberia.jar.pm10;

/** A parameter reply: to a query it carries the settings, to a set only its kind. */
public class QueryParamInfo extends SetParamInfo {
	public enum ReturnType {
		RETURN_QUERY, RETURN_SET
	}

	private final ReturnType mReturnType;

	/** type is null while no parameter reply has come. */
	QueryParamInfo(ReturnType type) {
		mReturnType = type;
	}

	public ReturnType getQureyReturnOrSetReturn() {
		return mReturnType;
	}
}
