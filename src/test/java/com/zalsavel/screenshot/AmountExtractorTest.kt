/*
 * Feeds AmountExtractor.extractFromLines OCR lines, each with a y position and a height of 20, and
 * checks each rule the extractor tries, from labelled total rows down to strict patterns. The last
 * test checks extract on plain text.
 */
package com.zalsavel.screenshot

import com.zalsavel.screenshot.AmountExtractor.OcrLine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The payable amount of a bill, rung by rung. */
class AmountExtractorTest {
  /**
   * Each pair is a line's text and its y.
   */
  private fun pick(vararg lines: Pair<String, Int>) =
      AmountExtractor.extractFromLines(lines.map { OcrLine(it.first, it.second, 20) })

  @Test fun labelRowBeatsALowerUnlabelledAmountAndTheBottomMostLabelWins() {
    // The Cashback row is lower but has no total label, so the bottom-most labelled row, at y 200,
    // gives 462.
    assertEquals(462.0, pick("Sub Total ₹440" to 100, "Grand Total ₹462" to 200, "Cashback ₹50" to 300))
  }

  @Test fun labelWithoutAnAmountTakesTheNearestRowByY() {
    // To Pay carries no number, so the amount row nearest its y of 300 wins: 462.00 at 310 is 10
    // away, against 15 for ₹12 and 50 for ₹999.
    assertEquals(462.0, pick("To Pay" to 300, "₹999" to 250, "462.00" to 310, "₹12" to 285))
  }

  @Test fun withoutLabelsTheBottomMostCurrencyRowIsTheCharge() {
    assertEquals(120.0, pick("Paneer ₹320" to 300, "Naan ₹120" to 400, "Table 12" to 500))
  }

  @Test fun struckRowsAloneGiveTheSellingPrice() {
    assertEquals(4350.0, pick("Deal ₹4350.00 (12% off)" to 100, "M.R.P.: ₹4950.00" to 150))
    assertEquals(4350.0, pick("₹4350.00 MRP ₹4950.00 You Save ₹600" to 100))
  }

  @Test fun inflatedPriceRightAboveASmallerOneIsDropped() {
    // The 2925 row sits at the same y as a smaller 2155 row, so 2925 is treated as the inflated
    // price and dropped.
    assertEquals(2155.0, pick("₹2925.00" to 100, "₹2155.00 Half" to 100))
  }

  @Test fun rupeeSignReadAsSevenIsReadAsRupee() {
    // A leading 7 before a number is taken as a misread ₹, so 7462 on the Total row gives 462.
    assertEquals(462.0, pick("Paneer 7320" to 100, "Total 7462" to 300))
  }

  @Test fun strictPatternsAreTheLastResort() {
    assertEquals(450.0, pick("You saved on this order" to 100, "Total saved 450" to 200))
    assertNull(pick("See you at the park" to 100))
  }

  @Test fun extractTakesTheLargestStrictHitElseTheLargestBareNumber() {
    // The strict hits are Rs. 120 and ₹450, and the largest, 450, wins over the bare 1200. With no
    // strict hit, the largest bare number, 345, is returned.
    assertEquals(450.0, AmountExtractor.extract("Paid Rs. 120 and ₹450, 1200 points")!!, 0.0)
    assertEquals(345.0, AmountExtractor.extract("Order 12 items 345")!!, 0.0)
  }
}
