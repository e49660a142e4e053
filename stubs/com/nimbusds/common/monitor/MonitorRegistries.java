/* Stand-in for the maker's MonitorRegistries: a shared Dropwizard metric registry (not the real library). */
package com.nimbusds.common.monitor;


import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;

import java.util.function.Supplier;


/**
 * The shared metric registry. Registering a name again replaces the
 * metric registered before under that name.
 */
public final class MonitorRegistries {


	/**
	 * The metric registry.
	 */
	private static final MetricRegistry METRIC_REGISTRY = new MetricRegistry();


	/**
	 * Registers the specified metric, replacing any metric already
	 * registered under the name.
	 *
	 * @param name   The metric name. Must not be {@code null}.
	 * @param metric The metric. Must not be {@code null}.
	 */
	public static void register(final String name, final Metric metric) {

		synchronized (METRIC_REGISTRY) {
			METRIC_REGISTRY.remove(name);
			METRIC_REGISTRY.register(name, metric);
		}
	}


	/**
	 * Registers a gauge of an entry count, replacing any metric already
	 * registered under the name.
	 *
	 * @param name          The metric name. Must not be {@code null}.
	 * @param countSupplier Supplies the current entry count. Must not be
	 *                      {@code null}.
	 */
	public static void registerEntryCountGauge(final String name, final Supplier<Integer> countSupplier) {

		register(name, (Gauge<Integer>) countSupplier::get);
	}


	/**
	 * Prevents instantiation.
	 */
	private MonitorRegistries() {
	}
}
