/*
 * Plans a read of one table on the driver and serves as its own batch. It lists the table's
 * partitions through the cached API session, with one input partition for each, and builds the
 * reader factory whose SQL selects the schema's columns.
 */
package io.valrivio.connectors.spark

import io.valrivio.connectors.api.models.HdxStorageSettings
import io.valrivio.connectors.metrics.TimerUtils
import io.valrivio.connectors.metrics.connector.executor._
import io.valrivio.connectors.metrics.plugin.MetricsUtils
import io.valrivio.connectors.metrics.plugin.driver.HdxDriverMetricsRegistry
import io.valrivio.connectors.spark.ops.HdxApiSessionCache
import io.valrivio.connectors.util.SqlHelpers
import io.valrivio.connectors.{HdxConnectionInfo, HdxPartitionScanPlan}
import org.apache.spark.sql.connector.metric.CustomMetric
import org.apache.spark.sql.connector.read.{Batch, InputPartition, PartitionReaderFactory, Scan}
import org.apache.spark.sql.types.StructType

/**
 * One table partition with its storage, the unit that an executor reads.
 */
case class HdxInputPartition(plan: HdxPartitionScanPlan, storage: Option[HdxStorageSettings]) extends InputPartition

class HdxScan(info: HdxConnectionInfo, table: String, schema: StructType) extends Scan with Batch with SqlHelpers {
  override def readSchema(): StructType = schema

  override def toBatch: Batch = this

  override def supportedCustomMetrics(): Array[CustomMetric] =
    Array(new TurbineQueryMetric, new ReaderFetchMetric, new ReadersStartTimestampMetric, new ReadersLastTimestampMetric)

  /**
   * Every partition shares the result of one storage-settings lookup. Both API calls and the
   * building of the partitions are timed together into the plan-partitions driver timer.
   */
  override def planInputPartitions(): Array[InputPartition] = {
    val (partitions, nanos) = TimerUtils.measureWithResult {
      val session = HdxApiSessionCache.getSession(info)
      val storage = Some(session.storageSettings(table))
      session.partitions(table).map(path => HdxInputPartition(HdxPartitionScanPlan(Some(path), None, schema), storage))
    }
    MetricsUtils.updateDriverTimer(HdxDriverMetricsRegistry.HDX_PLAN_PARTITIONS_TIMER, nanos)
    partitions.toArray
  }

  override def createReaderFactory(): PartitionReaderFactory =
    // For fields id and name, the template is SELECT `id`, `name` FROM {partitions}. The
    // placeholder is passed on unchanged to the reader factory.
    new HdxPartitionReaderFactory(info, s"SELECT ${schema.fieldNames.map(quoteIdentifier).mkString(", ")} FROM {partitions}")
}
