/*
 * Runs one query on a Turbine server for a batch of partitions. It picks the server connection
 * from the first partition's storage settings, puts each partition's path or presigned URL into
 * the SQL template, and returns the records with the query time in nanoseconds.
 */
package io.valrivio.connectors.spark.ops

import com.clickhouse.data.ClickHouseRecord
import io.valrivio.connectors.api.models.HdxStorageSettings
import io.valrivio.connectors.metrics.TimerUtils
import io.valrivio.connectors.{HdxConnectionInfo, HdxPartitionScanPlan}
import org.apache.spark.SparkEnv
import org.apache.spark.internal.Logging

trait TurbineServerOps extends TurbineConnectionOps with Logging {

  def executeQuery(info: HdxConnectionInfo,
                   hdxPartitions: Seq[(HdxPartitionScanPlan, Option[HdxStorageSettings])],
                   sqlTemplate: String): (Iterator[ClickHouseRecord], Long) = {
    System.setProperty("executorId", SparkEnv.get.executorId)

    if (hdxPartitions.isEmpty) {
      logInfo("No partitions to read")
      return (Iterator.empty, 0) // No work to do
    }

    // TODO this assumes that the same creds will work for _all_ partitions
    val turbineServer = getInstance(info, hdxPartitions.head._2)

    // A partition path takes precedence over a presigned URL. A scan plan with neither fails the
    // whole batch with IllegalStateException.
    val hdxPartitionsUrls = hdxPartitions.map { case (scan, _) =>
      scan.partitionPath.getOrElse(
        scan.partitionPresigned match {
          case Some(presigned) => presigned
          case _ => throw new IllegalStateException("Must include either storage information or presigned partition information")
        }
      )
    }

    // For example, paths a and b turn {partitions} into [a,b]. Every occurrence of the placeholder
    // is replaced, and the URLs are inserted without quoting.
    val updatedQuery = sqlTemplate.replace("{partitions}", hdxPartitionsUrls.mkString("[", ",", "]"))

    val (records, turbineQueryTimeNanos) = TimerUtils.measureWithResult {
      turbineServer.executeQuery(updatedQuery)
    }

    // The partition list may hold presigned URLs, so only the template is logged
    logInfo(s"Turbine server query: $sqlTemplate (${hdxPartitions.size} partitions), took: ${TimerUtils.nanosToMillisString(turbineQueryTimeNanos)}")
    (records, turbineQueryTimeNanos)
  }
}
