/*
 * Looks up timers by name in the executor or driver metrics registry and records nanosecond
 * durations on them.
 */
package io.valrivio.connectors.metrics.plugin

import java.util.concurrent.TimeUnit

import io.valrivio.connectors.metrics.plugin.driver.HdxDriverMetricsRegistry
import io.valrivio.connectors.metrics.plugin.executor.HdxExecutorMetricsRegistry

object MetricsUtils {
  /**
   * A name with no registered timer finds nothing, so the update is skipped without error.
   */
  def updateExecutorTimer(timerName: String, nanos: Long) = {
    HdxExecutorMetricsRegistry.timers.get(timerName)
      .foreach(_.update(nanos, TimeUnit.NANOSECONDS))
  }

  def updateDriverTimer(timerName: String, nanos: Long) = {
    HdxDriverMetricsRegistry.timers.get(timerName)
      .foreach(_.update(nanos, TimeUnit.NANOSECONDS))
  }
}
