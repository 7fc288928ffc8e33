/*
 * Unchecked error for records that cannot be decoded into a columnar batch; a cause of None
 * becomes null.
 */
package io.valrivio.connectors.spark.partitionreader.errors

class DecodeToColumnarBatchException(message: String, cause: Option[Throwable] = None)
  extends RuntimeException(message, cause.orNull)
