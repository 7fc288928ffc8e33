/*
 * Caches one HdxApiSession per HdxConnectionInfo. Each session gets its own HttpClient, whose
 * retry count and retry delay come from the info's extra options or fall back to the defaults.
 */
package io.valrivio.connectors.spark.ops

import io.valrivio.connectors.HdxConnectionInfo.{DEFAULT_RETRY_DELAY_SEC, DEFAULT_RETRY_MAX_COUNT, OPT_API_RETRY_DELAY_SEC, OPT_API_RETRY_MAX}
import io.valrivio.connectors.api.HdxApiSession
import io.valrivio.connectors.HdxConnectionInfo
import shadecaffeine.cache.{Caffeine, LoadingCache}
import shadehttp.client5.http.impl.DefaultHttpRequestRetryStrategy
import shadehttp.client5.http.impl.classic.{CloseableHttpClient, HttpClients}
import shadehttp.core5.util.TimeValue

// One API session per connection info, created lazily on first use
object HdxApiSessionCache {
  /**
   * Caffeine runs this loader on the first get for a key, so equal connection infos share one
   * session. The cache has no size or expiry bound.
   */
  private val sessions: LoadingCache[HdxConnectionInfo, HdxApiSession] = Caffeine.newBuilder().build(info => {
    new HdxApiSession(info, getHttpClientWithRetry(info))
  })

  def getSession(info: HdxConnectionInfo): HdxApiSession = sessions.get(info)

  private def getHttpClientWithRetry(info: HdxConnectionInfo): CloseableHttpClient = {
    // A non-numeric option value makes toInt or toLong throw, so the session is not created.
    val retryMax = HdxConnectionInfo.opt(info.extraOpts, OPT_API_RETRY_MAX).map(_.toInt).getOrElse(DEFAULT_RETRY_MAX_COUNT)
    val retryDelaySec = HdxConnectionInfo.opt(info.extraOpts, OPT_API_RETRY_DELAY_SEC).map(_.toLong).getOrElse(DEFAULT_RETRY_DELAY_SEC)

    HttpClients.custom()
      .setRetryStrategy(new DefaultHttpRequestRetryStrategy(retryMax, TimeValue.ofSeconds(retryDelaySec)))
      .build()
  }
}
