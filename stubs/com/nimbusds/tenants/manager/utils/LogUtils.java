/* Stand-in for the maker's LogUtils: a short tenant tag for log messages (not the real library). */
package com.nimbusds.tenants.manager.utils;


import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;


/**
 * Log utilities. The tenant tag is written straight after a message code,
 * e.g. {@code [SS0208] [tid=t1] Registered...}.
 */
public final class LogUtils {


	/**
	 * Returns the tenant tag for the specified tenant context.
	 *
	 * @param tenantCtx The tenant context, {@code null} if none.
	 *
	 * @return {@code " [tid=<id>]"}, empty if there is no tenant ID.
	 */
	public static String log(final TenantContext tenantCtx) {
		return log(tenantCtx != null ? tenantCtx.getTenantID() : null);
	}


	/**
	 * Returns the tenant tag for the specified tenant ID.
	 *
	 * @param tenantID The tenant ID, {@code null} if none.
	 *
	 * @return {@code " [tid=<id>]"}, empty if the tenant ID is
	 *         {@code null}.
	 */
	public static String log(final TID tenantID) {
		return tenantID != null ? " [tid=" + tenantID.getValue() + "]" : "";
	}


	/**
	 * Prevents instantiation.
	 */
	private LogUtils() {
	}
}
