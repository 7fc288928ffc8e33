package io.valrivio.connectors.metrics.connector.executor

import org.apache.spark.sql.connector.metric.{CustomMetric, CustomTaskMetric}

import io.valrivio.connectors.metrics.TimerUtils

/**
 * Represents aggregation of PartitionReader finish time metrics
 */
class ReadersLastTimestampMetric extends CustomMetric {
  override def name(): String = ReadersLastTimestampMetric.name

  override def description(): String = "Partition Readers last timestamp"

  /**
   * This method receives array of task metrics
   * and aggregates them into single metric.
   */
  override def aggregateTaskMetrics(taskMetrics: Array[Long]): String = {
    // The latest reported value wins, and an empty array yields "No value". Zeros are kept here: a
    // zero can only be the maximum when every reported value is zero.
    taskMetrics.reduceOption(_ max _)
      .map { max =>
        s"${TimerUtils.msToUtcZonedDateTime(max)} [${max} ms]"
      }
      .getOrElse("No value")
  }
}

object ReadersLastTimestampMetric {
  /**
   * Must equal the task metric's name so Spark aggregates them together.
   */
  val name = "HDX_READERS_FINISH_TIME"
}

/**
 * Simple wrapper class to report timestamp metrics from PartitionReader on executors.
 */
class ReadersLastTimestampTaskMetric(override val value: Long) extends CustomTaskMetric {
  override def name(): String = ReadersLastTimestampMetric.name
}
