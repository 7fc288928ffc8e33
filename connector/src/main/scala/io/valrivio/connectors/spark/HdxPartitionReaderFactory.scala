/*
 * Creates the executor-side reader for each partition. It unpacks the partition into its scan plan
 * and storage and runs the partition's turbine query at once with the scan's SQL template. The
 * query time goes to the executor timer, and the records and that time are handed to the row-based
 * columnar reader.
 */
package io.valrivio.connectors.spark

import io.valrivio.connectors.HdxConnectionInfo
import io.valrivio.connectors.metrics.plugin.MetricsUtils
import io.valrivio.connectors.metrics.plugin.executor.HdxExecutorMetricsRegistry
import io.valrivio.connectors.spark.ops.TurbineServerOps
import io.valrivio.connectors.spark.partitionreader.RowBasedColumnarPartitionReader
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.connector.read.{InputPartition, PartitionReader, PartitionReaderFactory}
import org.apache.spark.sql.vectorized.ColumnarBatch

/**
 * Runs a partition's turbine query on the executor and decodes its records; columnar reads only.
 */
class HdxPartitionReaderFactory(info: HdxConnectionInfo, sqlTemplate: String) extends PartitionReaderFactory with TurbineServerOps {
  override def supportColumnarReads(partition: InputPartition): Boolean = true

  override def createReader(partition: InputPartition): PartitionReader[InternalRow] =
    throw new UnsupportedOperationException("Only columnar reads are supported")

  override def createColumnarReader(partition: InputPartition): PartitionReader[ColumnarBatch] = {
    // Any other InputPartition type fails here with a MatchError. The reader and the query both
    // get a one-element list holding this (plan, storage) pair.
    val HdxInputPartition(plan, storage) = partition
    val hdxPartitions = Seq((plan, storage))
    val (records, turbineQueryTimeNanos) = executeQuery(info, hdxPartitions, sqlTemplate)
    MetricsUtils.updateExecutorTimer(HdxExecutorMetricsRegistry.HDX_TURBINE_QUERY_TIMER, turbineQueryTimeNanos)
    new RowBasedColumnarPartitionReader(info, hdxPartitions, records, turbineQueryTimeNanos)
  }
}
