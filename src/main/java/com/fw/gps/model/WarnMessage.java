/*
 * Holds one warning in public fields, with both dates as text and a read flag.
 */
package com.fw.gps.model;

public class WarnMessage {
	public int id;
	public String createDate;
	public String deviceDate;
	public String name;
	public String content;
	public boolean read;
}
