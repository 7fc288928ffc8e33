/*
 * Stand-in for the two servers the connector talks to; not the real services. One local folder
 * stands for the object storage, and this program plays, on loopback:
 * - the REST API: GET /tables/<project>/<table>/{columns,partitions,storage}, answered from the
 *   files under <folder>/<project>/<table>/ (TabSeparatedWithNamesAndTypes partition files);
 * - the turbine server, a ClickHouse HTTP endpoint for the query `SELECT <columns> FROM [<partitions>]`:
 *   it reads the listed partitions under the bucket path sent with the query (or a presigned URL as
 *   given), keeps the selected columns in their order and answers RowBinaryWithNamesAndTypes.
 * Usage: StandIn <folder> <API port> <turbine port>
 */
package io.valrivio.stubs

import com.clickhouse.data._
import com.sun.net.httpserver.{HttpExchange, HttpServer}

import java.io.ByteArrayOutputStream
import java.net.{InetAddress, InetSocketAddress, URL, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path, Paths}
import java.util.TimeZone
import scala.jdk.CollectionConverters._

object StandIn {
  val BucketPathSetting = "hdx_bucket_path"
  private val Query = """(?s)\s*SELECT\s+(.+?)\s+FROM\s+\[(.*)\].*""".r

  def main(args: Array[String]): Unit = {
    start(Paths.get(args(0)), args(1).toInt, args(2).toInt)
    println(s"Stand-in serving ${args(0)}: API on port ${args(1)}, turbine on port ${args(2)}")
  }

  /** Starts both servers; port 0 takes a free port. */
  def start(folder: Path, apiPort: Int, turbinePort: Int): (HttpServer, HttpServer) =
    (serve(apiPort, api(folder, _)), serve(turbinePort, turbine))

  private def serve(port: Int, handle: HttpExchange => Array[Byte]): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, port), 0)
    server.createContext("/", exchange => {
      val (status, body) = try (200, handle(exchange)) catch {
        case e: Exception => (if (e.isInstanceOf[MatchError]) 404 else 500, e.toString.getBytes(UTF_8))
      }
      exchange.sendResponseHeaders(status, body.length)
      exchange.getResponseBody.write(body)
      exchange.close()
    })
    server.start()
    server
  }

  private def quote(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

  private def api(folder: Path, exchange: HttpExchange): Array[Byte] = {
    val Array(_, "tables", project, table, resource) = exchange.getRequestURI.getPath.split('/')
    val files = Files.list(folder.resolve(project).resolve(table)).iterator().asScala.toSeq.sorted
    val json = resource match {
      case "partitions" => files.map(f => quote(folder.relativize(f).toString)).mkString("[", ",", "]")
      case "storage" => s"""{"bucket_path":${quote(folder.toAbsolutePath.toString)}}"""
      case "columns" =>
        val Seq(names, types) = Files.lines(files.head).iterator().asScala.take(2).map(_.split('\t').toSeq).toSeq
        names.zip(types).map { case (n, t) => s"""{"name":${quote(n)},"type":${quote(t)}}""" }.mkString("[", ",", "]")
    }
    json.getBytes(UTF_8)
  }

  private def config(format: ClickHouseFormat): ClickHouseDataConfig = new ClickHouseDataConfig {
    override def getFormat: ClickHouseFormat = format
    override def getTimeZoneForDate: TimeZone = TimeZone.getTimeZone("UTC")
    override def getUseTimeZone: TimeZone = TimeZone.getTimeZone("UTC")
  }

  private def turbine(exchange: HttpExchange): Array[Byte] = {
    val params = Option(exchange.getRequestURI.getRawQuery).toSeq.flatMap(_.split('&')).map { kv =>
      val Array(k, v) = (kv + "=").split("=", 2).map(URLDecoder.decode(_, UTF_8))
      k -> v.stripSuffix("=")
    }.toMap
    val sql = params.getOrElse("query", "") + new String(exchange.getRequestBody.readAllBytes(), UTF_8)
    val Query(select, partitions) = sql
    val names = select.split(',').map(_.trim.stripPrefix("`").stripSuffix("`").replace("\\`", "`").replace("\\\\", "\\"))
    val out = new ByteArrayOutputStream()
    val output = ClickHouseOutputStream.of(out)
    var writer: ClickHouseDataProcessor = null
    for (partition <- partitions.split(',').map(_.trim) if partition.nonEmpty) {
      val in = if (partition.contains("://")) new URL(partition).openStream()
        else Files.newInputStream(Paths.get(params(BucketPathSetting), partition))
      val reader = ClickHouseDataStreamFactory.getInstance()
        .getProcessor(config(ClickHouseFormat.TabSeparatedWithNamesAndTypes), ClickHouseInputStream.of(in), null, null, null)
      val columns = reader.getColumns.asScala
      val indexes = names.map(n => columns.indexWhere(_.getColumnName == n))
      if (writer == null) {
        val selected = indexes.map(columns).toList
        output.writeVarInt(selected.size)
        selected.foreach(c => output.writeUnicodeString(c.getColumnName))
        selected.foreach(c => output.writeUnicodeString(c.getOriginalTypeName))
        writer = ClickHouseDataStreamFactory.getInstance()
          .getProcessor(config(ClickHouseFormat.RowBinaryWithNamesAndTypes), null, output, null, selected.asJava)
      }
      reader.records().forEach(record => indexes.foreach(i => writer.write(record.getValue(i))))
      in.close()
    }
    output.flush()
    out.toByteArray
  }
}
