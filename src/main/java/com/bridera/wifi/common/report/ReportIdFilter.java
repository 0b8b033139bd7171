package com.bridera.wifi.common.report;

/**
 * Excludes report ids from being reported.
 */
public interface ReportIdFilter {
	/**
	 * Returning true skips the record in this pass but leaves it stored.
	 */
	boolean isExcluded(int reportId);

}
