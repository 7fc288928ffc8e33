/*
 * Supplies Spark with a new driver-side and a new executor-side metrics plugin each time Spark
 * asks for one.
 */
package io.valrivio.connectors.metrics.plugin

import org.apache.spark.api.plugin.{DriverPlugin, ExecutorPlugin, SparkPlugin}

import io.valrivio.connectors.metrics.plugin.driver.HdxDriverMetricsPlugin
import io.valrivio.connectors.metrics.plugin.executor.HdxExecutorMetricsPlugin

class HdxMetricsPlugin extends SparkPlugin {
  override def driverPlugin(): DriverPlugin = new HdxDriverMetricsPlugin

  override def executorPlugin(): ExecutorPlugin = new HdxExecutorMetricsPlugin
}
