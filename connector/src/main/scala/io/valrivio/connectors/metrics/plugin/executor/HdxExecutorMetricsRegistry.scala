package io.valrivio.connectors.metrics.plugin.executor

import com.codahale.metrics.Timer

import scala.collection.concurrent.TrieMap

object HdxExecutorMetricsRegistry {
  /**
   * Base names only; the registered metric name adds the executor id.
   */
  val HDX_TURBINE_QUERY_TIMER = "hdx_turbine_query_timer"
  val HDX_READER_FETCH_TIMER = "hdx_reader_fetch_timer"

  // Timers registered by the executor plugin, keyed by their base name
  val timers: TrieMap[String, Timer] = TrieMap()
}
