/*
 * Holds one reported position in public fields: coordinates and speed as numbers, with time,
 * course and stop time as text.
 */
package com.fw.gps.model;

/**
 * One position of a device, from GetTracking or a history reply.
 */
public class ServerStatus {
	public int deviceId;
	public String deviceName;
	public String time;
	public double latitude;
	public double longitude;
	public String course;
	public double speed;
	public boolean stopped;
	public String stopTime;
	public String work;
	public int locationType;
	public String statusText;
	public int status;
}
