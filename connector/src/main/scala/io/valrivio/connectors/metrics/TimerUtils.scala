/*
 * Times code in nanoseconds and formats nanosecond samples as millisecond strings with three
 * decimals. aggregatedTimerStats drops non-positive samples and sorts the rest once, since the
 * StatsUtils min, max, median and percentile helpers need sorted input.
 */
package io.valrivio.connectors.metrics

import java.time._

object TimerUtils {
  // Only positive (measured) samples are taken into account.
  def aggregatedTimerStats(taskMetrics: Array[Long]): String = {
    require(taskMetrics.nonEmpty, "Values must not be empty")

    val sortedTaskMetrics = taskMetrics.filter(_ > 0).sorted.toSeq
    val samplesCount = sortedTaskMetrics.length
    // With no positive sample there is nothing to take statistics of.
    if (samplesCount == 0) return "[samples count: 0]"
    val min = StatsUtils.minSorted(sortedTaskMetrics)
    val max = StatsUtils.maxSorted(sortedTaskMetrics)
    val median = StatsUtils.medianSorted(sortedTaskMetrics)
    // With five samples, index is 0.9 * 4 = 3.6, so p90 is sample 3 plus 0.6 of the gap to sample
    // 4.
    val p90 = StatsUtils.percentileSorted(sortedTaskMetrics, 90)

    s"[samples count: $samplesCount, " +
      s"min: ${nanosToMillisString(min)}, " +
      s"max: ${nanosToMillisString(max)}, " +
      s"median: ${nanosToMillisString(median)}, " +
      s"p90: ${nanosToMillisString(p90)}]"
  }

  def measureWithResult[T](action: => T): (T, Long) = {
    val startTime = System.nanoTime()
    // The by-name action runs only here, between the two nanoTime readings.
    val result = action
    val elapsedTime = System.nanoTime() - startTime
    (result, elapsedTime)
  }

  def averageNanosToMillis(taskMetrics: Array[Long]): String = {
    val filtered = taskMetrics.filter(_ > 0L)
    // An empty filtered array yields 0.000 ms instead of dividing by zero.
    val averageMillis = if (filtered.isEmpty) 0.0 else nanosToMillis(filtered.sum.toDouble / filtered.length)
    millisToString(averageMillis)
  }

  def sumNanosToMillis(taskMetrics: Array[Long]): String = {
    // Unlike the average, non-positive values are not filtered out here.
    millisToString(nanosToMillis(taskMetrics.sum))
  }

  protected[metrics] def nanosToMillis(nanos: Double) = nanos / 1000000.0

  protected[metrics] def millisToString(millis: Double) = f"$millis%.3f ms"

  def nanosToMillisString(nanos: Long): String = millisToString(nanosToMillis(nanos))

  def nanosToMillisString(nanos: Double): String = millisToString(nanosToMillis(nanos))

  def msToUtcZonedDateTime(ms: Long) =
    Instant.ofEpochMilli(ms).atZone(ZoneId.of("UTC"))
}
