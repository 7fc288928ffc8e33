/*
 * Builds the scan with no pushdown. Only the HdxScan construction is timed into the scan-builder
 * driver timer, and partition listing happens later in planInputPartitions.
 */
package io.valrivio.connectors.spark

import io.valrivio.connectors.HdxConnectionInfo
import io.valrivio.connectors.metrics.TimerUtils
import io.valrivio.connectors.metrics.plugin.MetricsUtils
import io.valrivio.connectors.metrics.plugin.driver.HdxDriverMetricsRegistry
import org.apache.spark.sql.connector.read.{Scan, ScanBuilder}
import org.apache.spark.sql.types.StructType

class HdxScanBuilder(info: HdxConnectionInfo, table: String, schema: StructType) extends ScanBuilder {
  override def build(): Scan = {
    val (scan, nanos) = TimerUtils.measureWithResult(new HdxScan(info, table, schema))
    MetricsUtils.updateDriverTimer(HdxDriverMetricsRegistry.HDX_SCAN_BUILDER_TIMER, nanos)
    scan
  }
}
