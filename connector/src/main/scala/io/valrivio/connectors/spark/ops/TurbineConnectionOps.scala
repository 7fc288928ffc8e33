/*
 * Connects to turbine servers. One TurbineServer per pair of turbine URL and storage settings is
 * kept in a process-wide concurrent map. Each query asks for RowBinaryWithNamesAndTypes and sends
 * the storage's bucket path as a query setting, so the server resolves relative partition paths
 * against it.
 */
package io.valrivio.connectors.spark.ops

import com.clickhouse.client.config.ClickHouseClientOption
import com.clickhouse.client.{ClickHouseClient, ClickHouseNode}
import com.clickhouse.data.{ClickHouseFormat, ClickHouseRecord}
import io.valrivio.connectors.HdxConnectionInfo
import io.valrivio.connectors.api.models.HdxStorageSettings

import scala.collection.concurrent.TrieMap
import scala.jdk.CollectionConverters._

trait TurbineConnectionOps {
  def getInstance(info: HdxConnectionInfo, storage: Option[HdxStorageSettings]): TurbineServer =
    // Storage settings are a case class, so tables whose bucket paths are equal share one server.
    // Entries are never removed, so each distinct pair keeps its client for the life of the JVM.
    TurbineConnectionOps.instances.getOrElseUpdate((info.turbineUrl, storage), new TurbineServer(info.turbineUrl, storage))
}

object TurbineConnectionOps {
  /** The query setting that carries the storage's bucket path, against which the server resolves partition paths. */
  val BUCKET_PATH_SETTING = "hdx_bucket_path"

  private val instances = TrieMap[(String, Option[HdxStorageSettings]), TurbineServer]()
}

/**
 * The local turbine server, spoken to over the ClickHouse HTTP interface.
 */
class TurbineServer(url: String, storage: Option[HdxStorageSettings]) {
  private val node = ClickHouseNode.of(url)
  private val client = ClickHouseClient.builder().option(ClickHouseClientOption.COMPRESS, false).build()

  def executeQuery(sql: String): Iterator[ClickHouseRecord] = {
    val request = client.read(node)
    request.format(ClickHouseFormat.RowBinaryWithNamesAndTypes)
    request.query(sql)
    // Without storage settings no bucket path is sent, and the query's partition paths go out as
    // they are.
    storage.foreach(s => request.set(TurbineConnectionOps.BUCKET_PATH_SETTING, s.bucketPath))
    request.executeAndWait().records().iterator().asScala
  }
}
