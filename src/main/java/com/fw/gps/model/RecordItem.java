/*
 * Holds one voice record, set once through the constructor and read through getters; id and
 * duration are kept as text, and sent tells whether the record was sent.
 */
package com.fw.gps.model;

/**
 * A voice record. The id must parse as an int.
 */
public class RecordItem {
	private String id;
	private String title;
	private String duration;
	private String url;
	private boolean sent;

	public RecordItem(String id, String title, String duration, String url, boolean sent) {
		this.id = id;
		this.title = title;
		this.duration = duration;
		this.url = url;
		this.sent = sent;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDuration() {
		return duration;
	}

	public String getUrl() {
		return url;
	}

	public boolean isSent() {
		return sent;
	}
}
