package io.valrivio.connectors.metrics

object StatsUtils {

  case class RunningAverage(average: Double, count: Long) {
    require(count > 0, "count must be greater than 0")

    def newAverage(newValue: Long): RunningAverage = {
      // Incremental mean without storing the values. For example, average 10 over 2 values plus 16
      // gives 10 + (16 - 10) / 3 = 12 over 3 values.
      RunningAverage(average + (newValue - average) / (count + 1), count + 1)
    }
  }

  /**
   * Calculates the median of a sorted list of values.
   */
  def medianSorted(sortedSeq: Seq[Long]): Double = {
    require(sortedSeq.nonEmpty, "Values must not be empty")
    val size = sortedSeq.length
    if (size % 2 == 1) {
      sortedSeq(size / 2)
    } else {
      (sortedSeq(size / 2 - 1) + sortedSeq(size / 2)) / 2.0
    }
  }

  /**
   * Calculates the percentile of a sorted list of values.
   * @param sortedSeq the sorted sequence of values
   * @param p the percentile to calculate (0-100)
   *
   * @return the percentile value
   */
  def percentileSorted(sortedSeq: Seq[Long], p: Double): Double = {
    require(sortedSeq.nonEmpty, "Values must not be empty")
    require(p >= 0 && p <= 100, "Percentile must be between 0 and 100")

    val size = sortedSeq.length
    // Linear interpolation between neighbours. For example, 5 values at p = 90 give index 3.6, so
    // the result is s(3) + (s(4) - s(3)) * 0.6.
    val index = p / 100 * (size - 1)
    val lower = sortedSeq(index.toInt)
    // The clamp keeps p = 100 (index = size - 1) in bounds, and the fraction is then zero.
    val upper = sortedSeq(math.min(index.toInt + 1, size - 1))
    lower + (upper - lower) * (index - index.toInt)
  }

  /**
   * Calculates the minimum of a sorted list of values.
   */
  def minSorted(sortedSeq: Seq[Long]): Long = {
    require(sortedSeq.nonEmpty, "Values must not be empty")
    sortedSeq.head
  }

  /**
   * Calculates the maximum of a sorted list of values.
   */
  def maxSorted(sortedSeq: Seq[Long]): Long = {
    require(sortedSeq.nonEmpty, "Values must not be empty")
    sortedSeq.last
  }
}
