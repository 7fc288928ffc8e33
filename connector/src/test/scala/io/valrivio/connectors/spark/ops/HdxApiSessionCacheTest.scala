/*
 * Checks the API session cache. Equal connection info shares one session, info with different
 * extra options gets another, and a session retries a failing REST call as its retry options say.
 */
package io.valrivio.connectors.spark.ops

import com.sun.net.httpserver.HttpServer
import io.valrivio.connectors.HdxConnectionInfo
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.net.{InetAddress, InetSocketAddress}

class HdxApiSessionCacheTest {
  private def info(extra: (String, String)*) = HdxConnectionInfo("http://127.0.0.1:1", "http://127.0.0.1:2", None, extra.toMap)

  @Test def oneSessionPerConnectionInfo(): Unit = {
    assertSame(HdxApiSessionCache.getSession(info()), HdxApiSessionCache.getSession(info()))
    assertNotSame(HdxApiSessionCache.getSession(info()), HdxApiSessionCache.getSession(info("api_retry_max" -> "5")))
    // Retry options are parsed when the session is obtained, so a non-numeric count fails at
    // getSession.
    assertThrows(classOf[NumberFormatException], () => HdxApiSessionCache.getSession(info("api_retry_max" -> "many")))
  }

  @Test def retriesAnUnavailableApi(): Unit = {
    var calls = 0
    val server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, 0), 0)
    server.createContext("/tables/p/t/columns", exchange => {
      calls += 1
      val body = """[{"name":"id","type":"Int32"}]""".getBytes
      // The first call answers 503 with no body, and each later call answers the column list, so
      // exactly one retry is needed.
      if (calls == 1) exchange.sendResponseHeaders(503, -1) else {
        exchange.sendResponseHeaders(200, body.length)
        exchange.getResponseBody.write(body)
      }
      exchange.close()
    })
    server.start()
    try {
      val retrying = HdxConnectionInfo(s"http://127.0.0.1:${server.getAddress.getPort}", "unused", None,
        Map("api_retry_max" -> "1", "api_retry_delay_sec" -> "0"))
      assertEquals(Seq(("id", "Int32")), HdxApiSessionCache.getSession(retrying).columns("p.t"))
      assertEquals(2, calls)
    } finally server.stop(0)
  }
}
