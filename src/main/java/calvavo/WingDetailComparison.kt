/*
 * One labeled wing stat comparison: current and base text plus optional change.
 */
package calvavo

data class WingDetailComparison(
  val labelKey: String,
  val current: String,
  val base: String,
  val changeRatio: Float?,
  val changeValue: Float?,
  val changeDisplay: ChangeDisplay,
  val benefit: BenefitDirection
)
