/*
 * Converts between ClickHouse and Spark: it quotes column names for the generated SQL and parses
 * ClickHouse type strings into Spark fields and types.
 */
package io.valrivio.connectors.util

import com.clickhouse.data.ClickHouseColumn
import com.clickhouse.data.ClickHouseDataType._
import org.apache.spark.sql.types.{Decimal => _, _}

trait SqlHelpers {
  /** A column name as a ClickHouse identifier in back quotes. */
  def quoteIdentifier(name: String): String = "`" + name.replace("\\", "\\\\").replace("`", "\\`") + "`"

  /** A column of the given ClickHouse type as a Spark field, nullable when the type is Nullable(...). */
  def toSparkField(name: String, clickHouseType: String): StructField = {
    // The type string is parsed here, so Nullable(Int32) gives a nullable Int32 column.
    val column = ClickHouseColumn.of(name, clickHouseType)
    StructField(name, toSparkType(column), column.isNullable)
  }

  def toSparkType(column: ClickHouseColumn): DataType = column.getDataType match {
    case Bool => BooleanType
    case Int8 => ByteType
    // Each unsigned type maps to the next wider signed Spark type, so a UInt8 value of 255 fits in
    // ShortType.
    case UInt8 | Int16 => ShortType
    case UInt16 | Int32 => IntegerType
    case UInt32 | Int64 => LongType
    case Float32 => FloatType
    case Float64 => DoubleType
    case String | FixedString => StringType
    case Date | Date32 => DateType
    case DateTime | DateTime32 | DateTime64 => TimestampType
    case Decimal | Decimal32 | Decimal64 | Decimal128 => DecimalType(column.getPrecision, column.getScale)
    // The element's own nullability sets containsNull, and nested types are mapped recursively; a
    // Map does the same with its value's nullability.
    case Array =>
      val element = column.getNestedColumns.get(0)
      ArrayType(toSparkType(element), element.isNullable)
    case Map => MapType(toSparkType(column.getKeyInfo), toSparkType(column.getValueInfo), column.getValueInfo.isNullable)
    case other => throw new IllegalArgumentException(s"Unsupported ClickHouse type $other of column ${column.getColumnName}")
  }
}
