/*
 * Data-source entry point. When no schema is given, Spark calls inferSchema, which asks the cached
 * API session for the table's columns and turns each ClickHouse type into a Spark field; Spark
 * then calls getTable with that schema.
 */
package io.valrivio.connectors.spark

import io.valrivio.connectors.HdxConnectionInfo
import io.valrivio.connectors.spark.ops.HdxApiSessionCache
import io.valrivio.connectors.util.SqlHelpers
import org.apache.spark.sql.connector.catalog.{Table, TableProvider}
import org.apache.spark.sql.connector.expressions.Transform
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.util.CaseInsensitiveStringMap

import scala.jdk.CollectionConverters._

/**
 * The data source a user names in `spark.read.format(...)`; the schema comes from the API's columns.
 */
class HdxTableProvider extends TableProvider with SqlHelpers {
  override def inferSchema(options: CaseInsensitiveStringMap): StructType = {
    val opts = options.asScala.toMap
    // One column of an unsupported ClickHouse type fails the whole inference with
    // IllegalArgumentException from toSparkType.
    val columns = HdxApiSessionCache.getSession(HdxConnectionInfo(opts)).columns(opts(HdxConnectionInfo.OPT_TABLE))
    StructType(columns.map { case (name, clickHouseType) => toSparkField(name, clickHouseType) })
  }

  /**
   * Partitioning and properties are ignored; the read options reach the table later, through
   * newScanBuilder.
   */
  override def getTable(schema: StructType, partitioning: Array[Transform], properties: java.util.Map[String, String]): Table =
    new HdxTable(schema)
}
