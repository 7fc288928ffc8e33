/*
 * Drives RowBasedColumnarPartitionReader directly with records built in memory. The tests check
 * that batches split at the configured size, that a record object reused by its source is copied
 * before the next one arrives, that each supported type lands correctly in its column vector, and
 * that a record with fewer values than the schema has columns fails.
 */
package io.valrivio.connectors.spark.partitionreader

import com.clickhouse.data.{ClickHouseColumn, ClickHouseDataConfig, ClickHouseRecord, ClickHouseSimpleRecord}
import io.valrivio.connectors.spark.partitionreader.errors.DecodeToColumnarBatchException
import io.valrivio.connectors.util.SqlHelpers
import io.valrivio.connectors.{HdxConnectionInfo, HdxPartitionScanPlan}
import org.apache.spark.sql.types.StructType
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.util.TimeZone
import scala.jdk.CollectionConverters._

class RowBasedColumnarPartitionReaderTest extends SqlHelpers {
  /**
   * UTC is used for both date and date-time values, so decoding does not depend on the JVM's
   * default zone.
   */
  private val config = new ClickHouseDataConfig {
    override def getTimeZoneForDate: TimeZone = TimeZone.getTimeZone("UTC")
    override def getUseTimeZone: TimeZone = TimeZone.getTimeZone("UTC")
  }

  /**
   * The schema comes from the same ClickHouse type strings through toSparkField. The single plan
   * has the path p, which is never read, no storage, and a query time of 0, since no turbine
   * server is involved.
   */
  private def reader(columns: Seq[(String, String)], records: Iterator[ClickHouseRecord], batchSize: Option[String] = None) = {
    val schema = StructType(columns.map { case (name, chType) => toSparkField(name, chType) })
    val info = HdxConnectionInfo("http://127.0.0.1:1", "http://127.0.0.1:2", batchSize, Map.empty)
    new RowBasedColumnarPartitionReader(info, Seq((HdxPartitionScanPlan(Some("p"), None, schema), None)), records, 0L)
  }

  /**
   * Each value is a fresh ClickHouse value of its type, updated with the given value. The record's
   * name index maps c0, c1 and so on to positions.
   */
  private def record(types: Seq[String], values: Any*): ClickHouseRecord = {
    val chValues = types.zip(values).map { case (t, v) => ClickHouseColumn.of("c", t).newValue(config).update(v) }
    ClickHouseSimpleRecord.of(types.indices.map(i => s"c$i" -> Integer.valueOf(i)).toMap.asJava, chValues.toArray)
  }

  @Test def batchesOfTheConfiguredSize(): Unit = {
    val r = reader(Seq("id" -> "Int32"), Iterator.range(0, 2500).map(i => record(Seq("Int32"), i)), Some(" 1000 "))
    // Before the first next() there is no batch, so get() throws IllegalStateException.
    assertThrows(classOf[IllegalStateException], () => r.get())
    // Calls next() until it returns false, recording each batch's row count and its last id.
    val batches = Iterator.continually(r.next()).takeWhile(identity).map(_ => r.get())
      .map(b => (b.numRows(), b.column(0).getInt(b.numRows() - 1))).toList
    // 2500 rows at 1000 per batch give two full batches and a last batch of 500, ending at ids
    // 999, 1999 and 2499. The padded " 1000 " is accepted.
    assertEquals(List((1000, 999), (1000, 1999), (500, 2499)), batches)
    // A batch size that is not an integer fails when the reader is built, not on the first read.
    assertThrows(classOf[NumberFormatException], () => reader(Seq("id" -> "Int32"), Iterator.empty, Some("1k")))
  }

  @Test def reusedRecordIsCopied(): Unit = {
    val value = ClickHouseColumn.of("id", "Int32").newValue(config)
    val shared = ClickHouseSimpleRecord.of(Map("id" -> Integer.valueOf(0)).asJava, Array(value))
    // The lazy iterator updates the same value and returns the same record each time. Each update
    // happens only when the reader pulls the next record.
    val r = reader(Seq("id" -> "Int32"), Iterator.range(0, 3).map { i => value.update(i); shared })
    assertTrue(r.next())
    // Reading 0, 1 and 2 rather than 2, 2 and 2 shows that each row's value was copied before the
    // next pull.
    assertEquals(List(0, 1, 2), (0 until 3).map(r.get().column(0).getInt).toList)
  }

  @Test def decodesEachType(): Unit = {
    // The two nullable strings test a null and a value. The three decimals cover Spark's
    // int-backed storage (up to 9 digits), long-backed storage (up to 18 digits) and wider
    // storage.
    val types = Seq("Int32", "Nullable(String)", "Nullable(String)", "Decimal(9,2)", "Decimal(18,2)", "Decimal(38,2)",
      "Array(Nullable(Int32))", "Map(String, Int64)")
    // 23 digits, more than a long-backed decimal holds.
    val big = new java.math.BigDecimal("123456789012345678901.23")
    val r = reader(types.indices.map(i => s"c$i" -> types(i)), Iterator(record(types, 7, null, "x",
      new java.math.BigDecimal("1234567.89"), new java.math.BigDecimal("-12345678901234.56"), big,
      Array[Integer](1, null, 3), Map("k" -> java.lang.Long.valueOf(5L)).asJava)))
    assertTrue(r.next())
    val batch = r.get()
    assertEquals(7, batch.column(0).getInt(0))
    assertTrue(batch.column(1).isNullAt(0))
    assertEquals("x", batch.column(2).getUTF8String(0).toString)
    assertEquals(new java.math.BigDecimal("1234567.89"), batch.column(3).getDecimal(0, 9, 2).toJavaBigDecimal)
    assertEquals(new java.math.BigDecimal("-12345678901234.56"), batch.column(4).getDecimal(0, 18, 2).toJavaBigDecimal)
    assertEquals(big, batch.column(5).getDecimal(0, 38, 2).toJavaBigDecimal)
    val array = batch.column(6).getArray(0)
    // The array keeps its null second element.
    assertEquals((3, 1, true, 3), (array.numElements(), array.getInt(0), array.isNullAt(1), array.getInt(2)))
    val map = batch.column(7).getMap(0)
    assertEquals(("k", 5L), (map.keyArray().getUTF8String(0).toString, map.valueArray().getLong(0)))
  }

  @Test def fewerColumnsThanSchema(): Unit = {
    val r = reader(Seq("a" -> "Int32", "b" -> "Int32"), Iterator(record(Seq("Int32"), 1)))
    // The schema has two columns but the record has one value, so decoding fails at next().
    assertThrows(classOf[DecodeToColumnarBatchException], () => r.next())
  }
}
