/*
 * Creates the driver's two timers in Spark's plugin metric registry and shares them through
 * HdxDriverMetricsRegistry.timers so other driver code can update them.
 */
package io.valrivio.connectors.metrics.plugin.driver

import org.apache.spark.api.plugin.{DriverPlugin, PluginContext}

class HdxDriverMetricsPlugin extends DriverPlugin {
  override def registerMetrics(appId: String, ctx: PluginContext): Unit = {
    // The metric name carries the application id, but the shared map key is only the base name.
    val planPartitionsTimer = ctx.metricRegistry.timer(s"${HdxDriverMetricsRegistry.HDX_PLAN_PARTITIONS_TIMER}.${appId}")
    HdxDriverMetricsRegistry.timers.put(HdxDriverMetricsRegistry.HDX_PLAN_PARTITIONS_TIMER, planPartitionsTimer)

    val scanBuilderTimer = ctx.metricRegistry.timer(s"${HdxDriverMetricsRegistry.HDX_SCAN_BUILDER_TIMER}.${appId}")
    HdxDriverMetricsRegistry.timers.put(HdxDriverMetricsRegistry.HDX_SCAN_BUILDER_TIMER, scanBuilderTimer)
  }
}
