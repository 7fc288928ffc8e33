/*
 * Shared reader helpers. They convert a decoded ClickHouse value into the internal form Spark
 * expects for a column's type, and they build the task metrics that a reader reports.
 */
package io.valrivio.connectors.spark.partitionreader

import com.clickhouse.data.ClickHouseValue
import io.valrivio.connectors.metrics.connector.executor._
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.util.{ArrayBasedMapData, DateTimeUtils, GenericArrayData}
import org.apache.spark.sql.connector.metric.CustomTaskMetric
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String

import java.time.{LocalDate, LocalDateTime, ZoneOffset}
import scala.jdk.CollectionConverters._

trait SparkCommonRowReader extends Logging {

  /**
   * Spark's internal value for a ClickHouse value of a column of the given type; null for a null value.
   */
  def clickHouseToSparkInternalUnsafe(value: ClickHouseValue, dataType: DataType, nullable: Boolean): Any =
    // The value is first turned into a plain Java object, then matched on its class and the Spark
    // type together.
    toSparkInternal(value.asObject(), dataType)

  /**
   * Cases are tried in order, and a pair that matches no case is returned unchanged; for example,
   * a Boolean under BooleanType passes through as it is.
   */
  private def toSparkInternal(value: Any, dataType: DataType): Any = (value, dataType) match {
    case (null, _) => null
    // Any non-null object under StringType becomes the UTF-8 form of its toString text.
    case (v, StringType) => UTF8String.fromString(v.toString)
    // Dates become days since the epoch as an Int, so 1970-01-11 gives 10.
    case (d: LocalDate, DateType) => d.toEpochDay.toInt
    // Date-times are read as UTC wall time and become microseconds since the epoch, so
    // 1970-01-01T00:00:01 gives 1000000.
    case (t: LocalDateTime, TimestampType) => DateTimeUtils.instantToMicros(t.toInstant(ZoneOffset.UTC))
    case (d: java.math.BigDecimal, t: DecimalType) => Decimal(BigDecimal(d), t.precision, t.scale)
    // Going through Number lets any boxed numeric class fill any integral or floating column. This
    // matters for unsigned types that were widened in the schema, such as UInt8 read into
    // ShortType.
    case (n: Number, ByteType) => n.byteValue
    case (n: Number, ShortType) => n.shortValue
    case (n: Number, IntegerType) => n.intValue
    case (n: Number, LongType) => n.longValue
    case (n: Number, FloatType) => n.floatValue
    case (n: Number, DoubleType) => n.doubleValue
    // Elements are converted recursively with the element type; null elements stay null because
    // the first case catches them.
    case (a: Array[_], ArrayType(elementType, _)) => new GenericArrayData(a.map(toSparkInternal(_, elementType)))
    // Entries are split into parallel key and value arrays in the map's iteration order, and each
    // side is converted with its own type.
    case (m: java.util.Map[_, _], MapType(keyType, valueType, _)) =>
      val entries = m.asScala.toArray
      ArrayBasedMapData(entries.map(e => toSparkInternal(e._1, keyType)), entries.map(e => toSparkInternal(e._2, valueType)))
    case (v, _) => v
  }

  /**
   * The reader's task metrics: the turbine query time, the time since the reader started, the
   * reader's start time and the current time in milliseconds.
   */
  def createMetricArray(turbineQueryTimeNanos: Long, readerStartTimeMillis: Long, readerStartTimeNanos: Long): Array[CustomTaskMetric] =
    // Fetch time runs from the reader's start to this call, and the last timestamp is the wall
    // clock now, so both reflect when the array is built.
    Array(
      new TurbineQueryTaskMetric(turbineQueryTimeNanos),
      new ReaderFetchTaskMetric(System.nanoTime() - readerStartTimeNanos),
      new ReadersStartTimestampTaskMetric(readerStartTimeMillis),
      new ReadersLastTimestampTaskMetric(System.currentTimeMillis()))
}
