/*
 * Exposes, through Spring's JMX export annotations, a manual reload of an AntiSamyFilter's
 * configuration and the time of the last reload request.
 */
package com.lorvevik.security.xss;

import java.util.Calendar;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(
		objectName = "lorvevik:name=AntiSamyFilterControlBean",
		description = "AntiSamy Filter Config Properties Control")
public class AntiSamyFilterControlBean {

	private AntiSamyFilter antiSamyFilter = null;
	/**
	 * Zero until the first forceReloadConfig call, in which case the attribute reports the epoch
	 * in the default time zone.
	 */
	private long lastReloadTime;

	public AntiSamyFilterControlBean(AntiSamyFilter filter) {
		this.antiSamyFilter = filter;
	}

	@ManagedAttribute(description = "AntiSamyFilter config was last reloaded.")
	public String getLastConfigReloadTime() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(lastReloadTime);
		return "" + calendar.getTime();
	}

	@ManagedOperation(description = "Force reload of AntiSamyFilter configuration.")
	public void forceReloadConfig() {
		// Stamped before reloading, so a failed reload still updates the reported time; the
		// failure is rethrown unchecked with only its message.
		lastReloadTime = System.currentTimeMillis();
		try {
			antiSamyFilter.reload();
		} catch (Exception e) {
			throw new RuntimeException("Error reloading AntiSamyFilter: "
					+ e.getMessage());
		}
	}

}
