/*
 * Spark table that supports only batch reads and keeps the schema it was created with.
 */
package io.valrivio.connectors.spark

import io.valrivio.connectors.HdxConnectionInfo
import org.apache.spark.sql.connector.catalog.{SupportsRead, TableCapability}
import org.apache.spark.sql.connector.read.ScanBuilder
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.util.CaseInsensitiveStringMap

import scala.jdk.CollectionConverters._

class HdxTable(tableSchema: StructType) extends SupportsRead {
  override def name(): String = getClass.getSimpleName

  override def schema(): StructType = tableSchema

  override def capabilities(): java.util.Set[TableCapability] = java.util.EnumSet.of(TableCapability.BATCH_READ)

  /**
   * A missing api_url or turbine_url raises IllegalArgumentException in HdxConnectionInfo. A
   * missing table raises NoSuchElementException from the map lookup.
   */
  override def newScanBuilder(options: CaseInsensitiveStringMap): ScanBuilder = {
    val opts = options.asScala.toMap
    new HdxScanBuilder(HdxConnectionInfo(opts), opts(HdxConnectionInfo.OPT_TABLE), tableSchema)
  }
}
