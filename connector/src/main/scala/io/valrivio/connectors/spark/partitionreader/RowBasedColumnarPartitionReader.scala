/*
 * Turns a stream of ClickHouse records into Spark columnar batches for one partition reader. Each
 * next() call pulls up to batchSize records, copies them, and decodes them into on-heap column
 * vectors using the schema of the first scan plan; get() hands back the batch built by the latest
 * next(). Decoded values are appended recursively, so arrays and maps fill the child vectors of
 * their column. The start times taken at construction feed both the task metrics and the executor
 * timer recorded on close().
 */
package io.valrivio.connectors.spark.partitionreader

import com.clickhouse.data.{ClickHouseRecord, ClickHouseValue}
import io.valrivio.connectors.api.models.HdxStorageSettings
import io.valrivio.connectors.metrics.plugin.MetricsUtils
import io.valrivio.connectors.metrics.plugin.executor.HdxExecutorMetricsRegistry
import io.valrivio.connectors.spark.partitionreader.errors._
import io.valrivio.connectors.util.SqlHelpers
import io.valrivio.connectors.{HdxConnectionInfo, HdxPartitionScanPlan}
import org.apache.spark.sql.catalyst.util.{ArrayData, MapData}
import org.apache.spark.sql.connector.metric.CustomTaskMetric
import org.apache.spark.sql.connector.read.PartitionReader
import org.apache.spark.sql.execution.vectorized.{OnHeapColumnVector, WritableColumnVector}
import org.apache.spark.sql.types._
import org.apache.spark.sql.vectorized.{ColumnVector, ColumnarBatch}

import scala.annotation.tailrec
import scala.collection.mutable.ArrayBuffer
import scala.jdk.OptionConverters._
import scala.util.control.NonFatal

final class RowBasedColumnarPartitionReader(info: HdxConnectionInfo,
                                            hdxPartitions: Seq[(HdxPartitionScanPlan, Option[HdxStorageSettings])],
                                            records: Iterator[ClickHouseRecord],
                                            turbineQueryTimeNanos: Long)
  extends PartitionReader[ColumnarBatch]
    with SparkCommonRowReader
    with SqlHelpers
{
  /**
   * Wall-clock start is passed to the task metrics, while the nanosecond start measures elapsed
   * reader time.
   */
  private val readerStartTimeMillis = System.currentTimeMillis()
  private val readerStartTimeNanos = System.nanoTime()

  private val DefaultBatchSize = 1000
  /**
   * The configured size is trimmed and then parsed, so " 500 " gives 500; a non-numeric value
   * throws at construction.
   */
  private val batchSize = info.columnarBatchSize.map(_.trim().toInt).getOrElse(DefaultBatchSize)

  /**
   * Holds the batch from the latest next(); it is None once the records run out or no schema
   * exists.
   */
  private var currentBatch: Option[ColumnarBatch] = None

  //TODO need to handle case when there are multiple partitions with different schema
  private val schemaOpt: Option[StructType] = hdxPartitions.headOption.map(_._1.schema)

  /**
   * If hdxPartitions is empty, up to batchSize records are still taken from the iterator but no
   * batch is built, so next() returns false.
   */
  override def next(): Boolean = {
    currentBatch = {
      if(records.hasNext) {
        @tailrec
        def fillBatch(batchBuffer: ArrayBuffer[ClickHouseRecord]): ArrayBuffer[ClickHouseRecord] = {
          // Stops at batchSize or when the iterator ends; with a size of 1000 and 2500 records,
          // successive calls give 1000, 1000 and 500 rows.
          if (batchBuffer.size < batchSize && records.hasNext) {
            // Each record is copied before buffering, so buffered entries do not depend on the
            // object the iterator returned.
            val record = records.next().copy
            fillBatch(batchBuffer += record)
          } else
            batchBuffer
        }

        val batchBuffer = fillBatch(new ArrayBuffer[ClickHouseRecord](batchSize))
        schemaOpt.map(schema => decodeToColumnarBatch(batchBuffer.toSeq, schema))
      } else None
    }

    currentBatch.isDefined
  }

  override def get(): ColumnarBatch = {
    // Throws when called before next() or after next() has returned false.
    currentBatch.getOrElse(throw new IllegalStateException("No columnar batch available; did you call next()?"))
  }

  override def close(): Unit =
    // The duration runs from construction to close, so it covers every fetch and decode done by
    // this reader.
    MetricsUtils.updateExecutorTimer(HdxExecutorMetricsRegistry.HDX_READER_FETCH_TIMER, System.nanoTime() - readerStartTimeNanos)

  override def currentMetricsValues(): Array[CustomTaskMetric] =
    createMetricArray(turbineQueryTimeNanos, readerStartTimeMillis, readerStartTimeNanos)

  /**
   * Schema field idx is read from record column idx by position. The view is lazy, but toArray
   * forces it inside the try, so any non-fatal error is wrapped in DecodeToColumnarBatchException,
   * even one that already has that type.
   */
  private[partitionreader] def decodeToColumnarBatch(records: Seq[ClickHouseRecord], schema: StructType): ColumnarBatch = {
    try {
      val numRows = records.length
      val sparkVectors = schema.view.zipWithIndex.map {
        case (field, idx) =>
          val vector = new OnHeapColumnVector(numRows, field.dataType)

          records.foreach {
            record =>
              // A record shorter than the schema aborts the whole batch rather than being padded
              // with nulls.
              if (idx < record.size()) {
                val clickhouseValue: ClickHouseValue = record.getValue(idx)
                val decodedValue = clickHouseToSparkInternalUnsafe(clickhouseValue, field.dataType, field.nullable)

                if (decodedValue == null) {
                  vector.appendNull()
                } else {
                  appendToColumnVector(vector, 1, decodedValue) // fill each element 1 by 1.
                }
              } else {
                val errorMessage = s"ClickHouse record has fewer columns (${record.size()}) than expected by schema index $idx."
                logError(errorMessage)
                throw new DecodeToColumnarBatchException(errorMessage)
              }
          }
          vector
      }
      new ColumnarBatch(sparkVectors.toArray[ColumnVector], numRows)
    } catch {
      case NonFatal(e) =>
        val errorMessage = s"Error decoding ClickHouse records to ColumnarBatch: ${e.getMessage}"
        logError(errorMessage, e)
        throw new DecodeToColumnarBatchException(errorMessage, Some(e))
    }
  }

  /**
    * Appending value to the column vector.Based on the value type, method will call specific implementation of append from WritableColumnVector.
    * If specific implementation is not available, it will call generic appendObjects method.
    *
    * @param columnVector WritableColumnVector to which value needs to be appended.
    * @param length       number of times value needs to be appended.
    * @param value        value that needs to be appended.
    * @return length of the value appended.
    */
  private[partitionreader] def appendToColumnVector(columnVector: WritableColumnVector, length: Int, value: Any): Option[Int] = {
    value match {
      case null =>
        columnVector.appendNulls(length)
        Some(length)

      // Storage follows precision: up to Decimal.MAX_INT_DIGITS the unscaled value goes in as an
      // int, so 123.45 with precision 5 is stored as 12345. Up to MAX_LONG_DIGITS it goes in as a
      // long, and beyond that as the two's-complement bytes of the unscaled value.
      case decimalValue: Decimal =>
        val totalLength = decimalValue match {
          case value if value.precision <= Decimal.MAX_INT_DIGITS =>
            columnVector.appendInts(length, decimalValue.toUnscaledLong.toInt)
          case value if value.precision <= Decimal.MAX_LONG_DIGITS =>
            columnVector.appendLongs(length, decimalValue.toUnscaledLong)
          case _ =>
            val decimalBuffer = decimalValue.toJavaBigDecimal.unscaledValue().toByteArray
            (0 until length).map {
              _ => columnVector.appendByteArray(decimalBuffer, 0, decimalBuffer.length)
            }.sum
        }
        Some(totalLength)

      case arrayData: ArrayData =>
        val elementDataType = columnVector.dataType match {
          case arrayType: ArrayType => arrayType.elementType
          case _ =>
            throw new DecodeToColumnarBatchException("Expected ArrayType but found a different type")
        }
        (0 until length).foldLeft(Option(0)) { (totalLength, _) =>
          columnVector.appendArray(arrayData.numElements())
          arrayData.toArray[AnyRef](elementDataType).foldLeft(totalLength) {
            case (Some(total), element) =>
              appendToColumnVector(columnVector.getChild(0), 1, element).map(_ + total)
            case _ => None
          }
        }

      case mapData: MapData =>
        val (keyDataType, valueDataType) = columnVector.dataType match {
          case mapType: MapType => (mapType.keyType, mapType.valueType)
          case _ =>
            throw new DecodeToColumnarBatchException("Expected MapType but found a different type")
        }
        (0 until length).foldLeft(Option(0)) { (totalLength, _) =>
          columnVector.appendArray(mapData.numElements())
          val keyLength = mapData.keyArray().toArray[AnyRef](keyDataType).foldLeft(Option(0)) {
            case (Some(total), key) =>
              appendToColumnVector(columnVector.getChild(0), 1, key).map(_ + total)
            case _ => None
          }
          val valueLength = mapData.valueArray().toArray[AnyRef](valueDataType).foldLeft(keyLength) {
            case (Some(total), value) =>
              appendToColumnVector(columnVector.getChild(1), 1, value).map(_ + total)
            case _ => None
          }
          for {
            a <- valueLength
            b <- totalLength
          } yield a + b
        }

      case _ =>
        // Fall back to the generic appendObjects method for other types
        columnVector.appendObjects(length, value).toScala.map(_.intValue())
    }
  }
}
