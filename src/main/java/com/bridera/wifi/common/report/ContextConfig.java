/*
 * Keeps product settings for the reporting code: one static current config set by init, plus a
 * static map of further configs keyed by product id and filled by register. ReportManager sends
 * reports for the current config and for every registered one, and it builds a request header from
 * these values for products other than the current one.
 */
package com.bridera.wifi.common.report;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the product configuration of the current context and of the registered products.
 */
public class ContextConfig {
	private static ContextConfig current;
	private static Map<Integer, ContextConfig> configsById = new HashMap<Integer, ContextConfig>();

	private Context context;
	private int productId;
	private String channelId;
	private String locCode;
	private String extra;
	private int appVersion;

	public ContextConfig(Context context, int productId, String channelId,
                         String locCode, String extra, int appVersion) {
		this.context = context;
		this.productId = productId;
		this.channelId = channelId;
		this.locCode = locCode;
		this.extra = extra;
		this.appVersion = appVersion;
	}

	public int getProductId() {
		return productId;
	}

	public String getChannelId() {
		return channelId;
	}

	public String getLocCode() {
		return locCode;
	}

	public String getExtra() {
		return extra;
	}

	public int getAppVersion() {
		return appVersion;
	}

	@Override
	public String toString() {
		// Leaves out context, extra and appVersion, and prints locCode under the label lc.
		return "ContextConfig{" +
				", productId=" + productId +
				", channelId='" + channelId + '\'' +
				", lc='" + locCode + '\'' +
				'}';
	}

	public static void init(Context context, int productId, String channelId,
                            String locCode, String extra, int appVersion) {
		// Each call replaces the previous current config.
		current = new ContextConfig(context, productId, channelId, locCode,
				extra, appVersion);
	}

	public static ContextConfig getCurrent() {
		return current;
	}

	public static void register(ContextConfig config) {
		// A later config with the same product id replaces the earlier one.
		configsById.put(config.getProductId(), config);
	}

	public static Map<Integer, ContextConfig> getConfigs() {
		// Returns the live map, not a copy, so callers see later registrations.
		return configsById;
	}
}
