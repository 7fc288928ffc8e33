/*
 * Runs TurbineServerOps.executeQuery against the turbine endpoint that StandIn.start opens over
 * the sample folder. The tests check that the listed partitions are read in order, that the query
 * time is measured, and how a plan's path or presigned URL is chosen.
 */
package io.valrivio.connectors.spark.ops

import io.valrivio.connectors.api.models.HdxStorageSettings
import io.valrivio.connectors.{HdxConnectionInfo, HdxPartitionScanPlan}
import io.valrivio.stubs.StandIn
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types.StructType
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test}

import java.nio.file.Paths

class TurbineServerOpsTest {
  import TurbineServerOpsTest._

  private val ops = new TurbineServerOps {}
  /**
   * The path is made absolute because the endpoint joins it with each partition's relative path.
   */
  private val storage = Some(HdxStorageSettings(Paths.get("../stubs/sample").toAbsolutePath.toString))
  private def plan(path: Option[String], presigned: Option[String] = None) = (HdxPartitionScanPlan(path, presigned, new StructType()), storage)
  private def query(plans: (HdxPartitionScanPlan, Option[HdxStorageSettings])*) =
    // Selecting name before id puts name at index 0 and id at index 1 of every record.
    ops.executeQuery(info, plans, "SELECT `name`, `id` FROM {partitions}")

  @Test def readsTheListedPartitions(): Unit = {
    val (records, nanos) = query(plan(Some("demo/events/part-0001.tsv")), plan(Some("demo/events/part-0002.tsv")))
    assertEquals(List(("alpha", 1), ("beta", 2), ("gamma", 3)), records.map(r => (r.getValue(0).asString, r.getValue(1).asInteger)).toList)
    assertTrue(nanos > 0)
  }

  @Test def partitionLocations(): Unit = {
    val (records, nanos) = query()
    // With no partitions, the query yields no records and a time of zero.
    assertEquals((false, 0L), (records.hasNext, nanos))
    // A plan with neither a path nor a presigned URL is rejected with IllegalStateException.
    assertThrows(classOf[IllegalStateException], () => query(plan(None)))
    // With both set, the path wins: only part-0002's row, id 3, comes back, and the unreachable
    // URL is never opened.
    val (both, _) = query(plan(Some("demo/events/part-0002.tsv"), Some("http://127.0.0.1:1/unreachable")))
    assertEquals(List(3), both.map(_.getValue(1).asInteger).toList)
  }
}

object TurbineServerOpsTest {
  private var spark: SparkSession = _
  private var info: HdxConnectionInfo = _
  private var stop: () => Unit = _

  @BeforeAll def start(): Unit = {
    spark = SparkSession.builder().master("local[1]").getOrCreate()
    val (api, turbine) = StandIn.start(Paths.get("../stubs/sample"), 0, 0)
    info = HdxConnectionInfo("unused", s"http://127.0.0.1:${turbine.getAddress.getPort}", None, Map.empty)
    stop = () => { api.stop(0); turbine.stop(0) }
  }

  @AfterAll def close(): Unit = { stop(); spark.stop() }
}
