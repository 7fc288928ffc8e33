/*
 * Checks the metric arithmetic and formatting: median and interpolated percentile over sorted
 * samples, the running average, timer summaries that drop non-positive samples, and the text each
 * custom metric gives Spark when it aggregates task values.
 */
package io.valrivio.connectors.metrics

import io.valrivio.connectors.metrics.connector.executor._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class MetricsAggregationTest {
  @Test def statistics(): Unit = {
    assertEquals(3.0, StatsUtils.medianSorted(Seq(1L, 3L, 10L)))
    // An even count averages the two middle values: (3 + 10) / 2 = 6.5.
    assertEquals(6.5, StatsUtils.medianSorted(Seq(1L, 3L, 10L, 20L)))
    // Percentiles interpolate between ranks: 60% of 4 gaps is rank 2.4, so the result is 30 + 0.4
    // × 10 = 34.
    assertEquals(34.0, StatsUtils.percentileSorted(Seq(10L, 20L, 30L, 40L, 50L), 60), 1e-9)
    assertEquals(50.0, StatsUtils.percentileSorted(Seq(10L, 20L, 30L, 40L, 50L), 100))
    // Adding 16 to an average of 10 over 2 samples gives (20 + 16) / 3 = 12 over 3 samples.
    assertEquals(StatsUtils.RunningAverage(12.0, 3), StatsUtils.RunningAverage(10.0, 2).newAverage(16))
    assertThrows(classOf[IllegalArgumentException], () => StatsUtils.medianSorted(Seq.empty))
    assertThrows(classOf[IllegalArgumentException], () => StatsUtils.percentileSorted(Seq(1L), 101))
  }

  @Test def timerStrings(): Unit = {
    // Zero and negative samples are dropped, leaving 1 and 3 ms, whose p90 is 1 + 0.9 × 2 = 2.8
    // ms.
    assertEquals("[samples count: 2, min: 1.000 ms, max: 3.000 ms, median: 2.000 ms, p90: 2.800 ms]",
      TimerUtils.aggregatedTimerStats(Array(0L, 3000000L, -5L, 1000000L)))
    assertThrows(classOf[IllegalArgumentException], () => TimerUtils.aggregatedTimerStats(Array.empty[Long]))
    // An empty array is an error, but an array whose samples are all dropped gives a count of
    // zero.
    assertEquals("[samples count: 0]", TimerUtils.aggregatedTimerStats(Array(0L, -2L)))
    assertEquals("0.000 ms", TimerUtils.averageNanosToMillis(Array(0L, -1L)))
    // Only positive samples are averaged: (1 + 3) / 2 gives 2 ms, not 4 / 3.
    assertEquals("2.000 ms", TimerUtils.averageNanosToMillis(Array(0L, 1000000L, 3000000L)))
    assertEquals("1.235 ms", TimerUtils.sumNanosToMillis(Array(1234567L, 0L)))
  }

  @Test def customMetricsAggregation(): Unit = {
    val times = Array(2000000L, 4000000L)
    assertEquals(TimerUtils.aggregatedTimerStats(times), new TurbineQueryMetric().aggregateTaskMetrics(times))
    assertEquals(TimerUtils.aggregatedTimerStats(times), new ReaderFetchMetric().aggregateTaskMetrics(times))
    // The start metric shows the earliest positive timestamp, 1500, as a UTC time followed by the
    // raw milliseconds.
    assertEquals("1970-01-01T00:00:01.500Z[UTC] [1500 ms]", new ReadersStartTimestampMetric().aggregateTaskMetrics(Array(0L, 1700L, 1500L)))
    assertEquals("No value", new ReadersStartTimestampMetric().aggregateTaskMetrics(Array(0L, -3L)))
    // The last metric takes the largest value even when it is 0, yet prints No value for an empty
    // array.
    assertEquals("1970-01-01T00:00Z[UTC] [0 ms]", new ReadersLastTimestampMetric().aggregateTaskMetrics(Array(0L, -3L)))
    assertEquals("No value", new ReadersLastTimestampMetric().aggregateTaskMetrics(Array.empty[Long]))
  }
}
