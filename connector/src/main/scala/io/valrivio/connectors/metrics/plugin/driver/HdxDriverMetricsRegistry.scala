package io.valrivio.connectors.metrics.plugin.driver

import com.codahale.metrics.Timer

import scala.collection.concurrent.TrieMap

object HdxDriverMetricsRegistry {
  /**
   * Base names only; the registered metric name adds the application id.
   */
  val HDX_PLAN_PARTITIONS_TIMER = "hdx_plan_partitions_timer"
  val HDX_SCAN_BUILDER_TIMER = "hdx_scan_builder_timer"

  // Timers registered by the driver plugin, keyed by their base name
  val timers: TrieMap[String, Timer] = TrieMap()
}
