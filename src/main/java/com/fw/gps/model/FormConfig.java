/*
 * Wraps one config string unchanged so it can be handed to FormBuilder.
 */
package com.fw.gps.model;

/**
 * The input rows of one command form, in FormBuilder's config format.
 */
public class FormConfig {
	private String config;

	public FormConfig(String config) {
		this.config = config;
	}

	public String getConfig() {
		return config;
	}
}
