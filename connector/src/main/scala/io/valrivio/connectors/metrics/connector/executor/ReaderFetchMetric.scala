package io.valrivio.connectors.metrics.connector.executor

import org.apache.spark.sql.connector.metric.{CustomMetric, CustomTaskMetric}

import io.valrivio.connectors.metrics.TimerUtils

/**
 * Represents aggregation of PartitionReader fetch time values
 */
class ReaderFetchMetric extends CustomMetric {
  override def name(): String = ReaderFetchMetric.name

  override def description(): String = "PartitionReader fetch time"

  /**
   * This method receives array of task metrics
   * and aggregates them into single metric.
   */
  override def aggregateTaskMetrics(taskMetrics: Array[Long]): String = {
    TimerUtils.aggregatedTimerStats(taskMetrics)
  }
}

object ReaderFetchMetric {
  /**
   * Shared by ReaderFetchMetric and ReaderFetchTaskMetric. Spark pairs executor task values with
   * the driver-side metric by this name, so both must return this exact string.
   */
  val name = "HDX_READER_FETCH_TIME"
}

/**
 * Simple wrapper class to report fetch time metrics from PartitionReader on executors.
 */
class ReaderFetchTaskMetric(override val value: Long) extends CustomTaskMetric {
  override def name(): String = ReaderFetchMetric.name
}
