package io.valrivio.example

import io.valrivio.connectors.metrics.plugin.HdxMetricsPlugin
import io.valrivio.connectors.metrics.plugin.driver.HdxDriverMetricsRegistry
import io.valrivio.connectors.metrics.plugin.executor.HdxExecutorMetricsRegistry
import io.valrivio.connectors.spark.HdxTableProvider
import org.apache.spark.sql.execution.datasources.v2.BatchScanExec
import org.apache.spark.sql.{DataFrame, Row, SparkSession}

/**
 * Reads a table through the connector in a local SparkSession with the metrics plugin, then prints
 * its rows, the scan's custom metrics as Spark aggregated them and the plugin's timer counts.
 * Usage: ReadExample <API URL> <turbine URL> [project.table]
 */
object ReadExample {
  def session(): SparkSession = SparkSession.builder().master("local[2]").appName("read-example")
    .config("spark.plugins", classOf[HdxMetricsPlugin].getName).getOrCreate()

  def read(spark: SparkSession, apiUrl: String, turbineUrl: String, table: String): DataFrame =
    spark.read.format(classOf[HdxTableProvider].getName)
      .option("api_url", apiUrl).option("turbine_url", turbineUrl).option("table", table).load()

  /** Collects the frame, then gives its rows and the scan's custom metrics as Spark aggregated them. */
  def collectWithMetrics(spark: SparkSession, df: DataFrame): (Array[Row], Map[String, String]) = {
    val rows = df.collect()
    val store = spark.sharedState.statusStore
    val executionId = store.executionsList().map(_.executionId).max
    while (!store.execution(executionId).exists(_.completionTime.isDefined)) Thread.sleep(50)
    val values = store.executionMetrics(executionId)
    val scan = df.queryExecution.executedPlan.collectFirst { case scan: BatchScanExec => scan }.get
    val names = scan.scan.supportedCustomMetrics().map(_.name()).toSet
    (rows, scan.metrics.collect { case (name, metric) if names(name) => name -> values(metric.id) })
  }

  def timerCounts(): Map[String, Long] =
    (HdxDriverMetricsRegistry.timers ++ HdxExecutorMetricsRegistry.timers).map { case (name, timer) => name -> timer.getCount }.toMap

  def main(args: Array[String]): Unit = {
    val spark = session()
    val df = read(spark, args(0), args(1), args.lift(2).getOrElse("demo.events"))
    val (rows, metrics) = collectWithMetrics(spark, df)
    df.printSchema()
    rows.foreach(println)
    metrics.toSeq.sorted.foreach { case (name, value) => println(s"$name: $value") }
    timerCounts().toSeq.sorted.foreach { case (name, count) => println(s"$name count: $count") }
    spark.stop()
  }
}
