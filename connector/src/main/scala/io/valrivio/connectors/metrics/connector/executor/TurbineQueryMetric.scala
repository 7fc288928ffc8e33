package io.valrivio.connectors.metrics.connector.executor

import org.apache.spark.sql.connector.metric.{CustomMetric, CustomTaskMetric}

import io.valrivio.connectors.metrics.TimerUtils

/**
 * Represents the aggregation of Turbine query time metrics.
 */
class TurbineQueryMetric extends CustomMetric {
  override def name(): String = TurbineQueryMetric.name

  override def description(): String = "Turbine query time"

  /**
   * This method receives array of task metrics
   * and aggregates them into single metric.
   */
  override def aggregateTaskMetrics(taskMetrics: Array[Long]): String = {
    TimerUtils.aggregatedTimerStats(taskMetrics)
  }
}

object TurbineQueryMetric {
  /**
   * Shared by TurbineQueryMetric and TurbineQueryTaskMetric. Spark matches executor task values to
   * the driver metric by name, so renaming one side breaks aggregation.
   */
  val name = "HDX_TURBINE_QUERY_TIME"
}

/**
 * Simple wrapper class to report Turbine query metrics from PartitionReader on executors.
 */
class TurbineQueryTaskMetric(override val value: Long) extends CustomTaskMetric {
  override def name(): String = TurbineQueryMetric.name
}
