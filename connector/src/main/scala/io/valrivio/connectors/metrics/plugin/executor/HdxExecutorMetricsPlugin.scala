/*
 * Runs once per executor when the plugin starts. It creates two timers in that executor's plugin
 * metric registry and shares them through HdxExecutorMetricsRegistry.timers, keyed by base name.
 */
package io.valrivio.connectors.metrics.plugin.executor

import org.apache.spark.api.plugin.{ExecutorPlugin, PluginContext}

class HdxExecutorMetricsPlugin extends ExecutorPlugin {
  override def init(ctx: PluginContext, extraConf: java.util.Map[String, String]): Unit = {
    // The executor id suffix gives each executor its own metric name.
    val turbineQueryTimer = ctx.metricRegistry().timer(s"${HdxExecutorMetricsRegistry.HDX_TURBINE_QUERY_TIMER}.${ctx.executorID()}")
    HdxExecutorMetricsRegistry.timers.put(HdxExecutorMetricsRegistry.HDX_TURBINE_QUERY_TIMER, turbineQueryTimer)

    val readerFetchTimer = ctx.metricRegistry().timer(s"${HdxExecutorMetricsRegistry.HDX_READER_FETCH_TIMER}.${ctx.executorID()}")
    HdxExecutorMetricsRegistry.timers.put(HdxExecutorMetricsRegistry.HDX_READER_FETCH_TIMER, readerFetchTimer)
  }
}
