package io.valrivio.connectors.api

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import io.valrivio.connectors.HdxConnectionInfo
import io.valrivio.connectors.api.models.HdxStorageSettings
import shadehttp.client5.http.classic.methods.HttpGet
import shadehttp.client5.http.impl.classic.{BasicHttpClientResponseHandler, CloseableHttpClient}

import scala.jdk.CollectionConverters._

/**
 * The REST calls a read needs, for a table named `project.table`.
 */
class HdxApiSession(info: HdxConnectionInfo, client: CloseableHttpClient) {
  private val mapper = new ObjectMapper()

  private def get(table: String, resource: String): JsonNode = {
    val url = s"${info.apiUrl}/tables/${table.replace('.', '/')}/$resource"
    mapper.readTree(client.execute(new HttpGet(url), new BasicHttpClientResponseHandler()))
  }

  /** The table's columns as (name, ClickHouse type) pairs. */
  def columns(table: String): Seq[(String, String)] =
    get(table, "columns").elements().asScala.map(c => (c.get("name").asText, c.get("type").asText)).toSeq

  /** The table's partition paths, relative to the storage's bucket path. */
  def partitions(table: String): Seq[String] = get(table, "partitions").elements().asScala.map(_.asText).toSeq

  def storageSettings(table: String): HdxStorageSettings =
    HdxStorageSettings(get(table, "storage").get("bucket_path").asText)
}
