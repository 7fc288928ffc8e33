package io.valrivio.connectors

/**
 * What connecting needs, built from a read's options; the API session cache is keyed by it.
 * Options other than the two URLs and the batch size are kept in extraOpts.
 */
case class HdxConnectionInfo(apiUrl: String,
                             turbineUrl: String,
                             columnarBatchSize: Option[String],
                             extraOpts: Map[String, String])

object HdxConnectionInfo {
  val OPT_API_URL = "api_url"
  val OPT_TURBINE_URL = "turbine_url"
  val OPT_TABLE = "table"
  val OPT_COLUMNAR_BATCH_SIZE = "columnar_batch_size"
  val OPT_API_RETRY_MAX = "api_retry_max"
  val OPT_API_RETRY_DELAY_SEC = "api_retry_delay_sec"

  val DEFAULT_RETRY_MAX_COUNT: Int = 3
  val DEFAULT_RETRY_DELAY_SEC: Long = 1L

  def opt(opts: Map[String, String], key: String): Option[String] = opts.get(key)

  private def required(opts: Map[String, String], key: String): String =
    opt(opts, key).getOrElse(throw new IllegalArgumentException(s"Option '$key' is required"))

  def apply(opts: Map[String, String]): HdxConnectionInfo =
    HdxConnectionInfo(required(opts, OPT_API_URL), required(opts, OPT_TURBINE_URL), opt(opts, OPT_COLUMNAR_BATCH_SIZE),
      opts -- Seq(OPT_API_URL, OPT_TURBINE_URL, OPT_COLUMNAR_BATCH_SIZE, OPT_TABLE))
}
