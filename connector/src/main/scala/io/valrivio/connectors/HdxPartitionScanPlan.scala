package io.valrivio.connectors

import org.apache.spark.sql.types.StructType

/**
 * One table partition to read on an executor: its path under the storage's bucket, or a presigned URL.
 */
case class HdxPartitionScanPlan(partitionPath: Option[String],
                                partitionPresigned: Option[String],
                                schema: StructType)
