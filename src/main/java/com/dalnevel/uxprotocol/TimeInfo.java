/*
 * Holds a calendar date and a clock time decoded from single bytes. UxParser fills either the date
 * half or the time half of an instance, never both. The year setter adds 2017 to its byte, e.g. 7
 * becomes 2024.
 */
package com.dalnevel.uxprotocol;

public class TimeInfo {
	private int year;
	private int month;
	private int day;

	private int hour;
	private int minute;
	private int second;
	
	public int getDay() {
		return day;
	}

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}

	public int getMonth() {
		return month;
	}

	public int getSecond() {
		return second;
	}

	public int getYear() {
		return year;
	}

	public void setDay(byte day) {
		this.day = day;
	}

	public void setHour(byte hour) {
		this.hour = hour;
	}

	public void setMinute(byte min) {
		this.minute = min;
	}

	public void setMonth(byte month) {
		this.month = month;
	}

	public void setSecond(byte second) {
		this.second = second;
	}

	public void setYear(byte year) {
		this.year = 2017 + year;
	}
}
