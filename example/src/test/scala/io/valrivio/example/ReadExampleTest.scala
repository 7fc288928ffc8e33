/*
 * Runs ReadExample end to end against both loopback servers that StandIn.start opens over the
 * sample folder. It checks the inferred schema, the rows of demo.events and the reported metrics.
 * The read happens once in @BeforeAll, and the tests only inspect the captured result.
 */
package io.valrivio.example

import io.valrivio.stubs.StandIn
import org.apache.spark.sql.Row
import org.apache.spark.sql.types._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test}

import java.nio.file.Paths
import java.sql.Date

class ReadExampleTest {
  import ReadExampleTest._

  @Test def readsTheSampleTable(): Unit = {
    // Only score is nullable, so only its ClickHouse type is Nullable(...).
    assertEquals(StructType(Seq(StructField("id", IntegerType, false), StructField("name", StringType, false),
      StructField("score", DoubleType, true), StructField("day", DateType, false), StructField("amount", DecimalType(10, 2), false))),
      result.schema)
    assertEquals(List(Row(1, "alpha", 0.5, Date.valueOf("2026-01-02"), new java.math.BigDecimal("12.30")),
      Row(2, "beta", null, Date.valueOf("2026-01-03"), new java.math.BigDecimal("-4.05")),
      Row(3, "gamma", 2.25, Date.valueOf("2026-02-01"), new java.math.BigDecimal("1000.00"))), result.rows.toList)
  }

  @Test def reportsTheMetrics(): Unit = {
    // These four plugin timers must have counted at least once, and every other timer must have
    // stayed at zero.
    assertEquals(Set("hdx_scan_builder_timer", "hdx_plan_partitions_timer", "hdx_turbine_query_timer", "hdx_reader_fetch_timer"),
      ReadExample.timerCounts().filter(_._2 > 0).keySet)
    val metrics = result.metrics
    // Each timing metric has two samples, one for each reader task.
    Seq("HDX_TURBINE_QUERY_TIME", "HDX_READER_FETCH_TIME").foreach(name => assertTrue(metrics(name).startsWith("[samples count: 2, "), name))
    Seq("HDX_READERS_START_TIME", "HDX_READERS_FINISH_TIME").foreach(name =>
      assertTrue(metrics(name).matches("""\d{4}-\d\d-\d\dT.*\[UTC\] \[\d+ ms\]"""), metrics(name)))
  }
}

object ReadExampleTest {
  case class Result(schema: StructType, rows: Array[Row], metrics: Map[String, String])
  private var result: Result = _

  /**
   * The servers are stopped as soon as the rows and metrics are collected, because the tests make
   * no further calls to them.
   */
  @BeforeAll def read(): Unit = {
    val (api, turbine) = StandIn.start(Paths.get("../stubs/sample"), 0, 0)
    val spark = ReadExample.session()
    try {
      val df = ReadExample.read(spark, s"http://127.0.0.1:${api.getAddress.getPort}", s"http://127.0.0.1:${turbine.getAddress.getPort}", "demo.events")
      val (rows, metrics) = ReadExample.collectWithMetrics(spark, df)
      // Rows are sorted by id because the local[2] session reads partitions in parallel tasks, so
      // the order can change.
      result = Result(df.schema, rows.sortBy(_.getInt(0)), metrics)
    } finally { api.stop(0); turbine.stop(0) }
  }

  @AfterAll def stop(): Unit = ReadExample.session().stop()
}
