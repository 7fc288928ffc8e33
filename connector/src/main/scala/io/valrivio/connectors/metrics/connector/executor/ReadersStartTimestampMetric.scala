package io.valrivio.connectors.metrics.connector.executor

import org.apache.spark.sql.connector.metric.{CustomMetric, CustomTaskMetric}

import io.valrivio.connectors.metrics.TimerUtils

/**
 * Represents aggregation of PartitionReader start time metrics
 */
class ReadersStartTimestampMetric extends CustomMetric {
  override def name(): String = ReadersStartTimestampMetric.name

  override def description(): String = "Partition Readers start timestamp"

  /**
   * This method receives array of task metrics
   * and aggregates them into single metric.
   */
  override def aggregateTaskMetrics(taskMetrics: Array[Long]): String = {
    // Non-positive values are dropped so they never become the minimum, e.g. [0, 1700, 1500] gives
    // 1500. Empty or all non-positive input yields "No value".
    taskMetrics.filter(_ > 0).reduceOption(_ min _)
      .map { min =>
        s"${TimerUtils.msToUtcZonedDateTime(min)} [${min} ms]"
      }
      .getOrElse("No value")
  }
}

object ReadersStartTimestampMetric {
  /**
   * Shared with the task metric so Spark pairs them by name.
   */
  val name = "HDX_READERS_START_TIME"
}

/**
 * Simple wrapper class to report timestamp metrics from PartitionReader on executors.
 */
class ReadersStartTimestampTaskMetric(override val value: Long) extends CustomTaskMetric {
  override def name(): String = ReadersStartTimestampMetric.name
}
