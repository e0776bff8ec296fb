package com.zalsavel.screenshot

import kotlin.math.abs

/**
 * Extracts the likely *final payable* amount from OCR text.
 *
 * A bill carries SEVERAL numbers (subtotal, non-veg total, GST, grand total),
 * and for a split you must charge the FINAL PAYABLE figure, not the biggest
 * number. Callers feed structured per-line [OcrLine]s so we can use spatial
 * hints — the Y of lines that share a row, and a column's top/bottom — that a
 * flat string can't give us.
 */
object AmountExtractor {

    /** One OCR line with its vertical position + height (image pixels). */
    data class OcrLine(val text: String, val y: Int, val height: Int)

    // Ordered strongest → weakest signal. The FIRST rung that yields a value
    // wins, so an explicit payable/total always beats a stray number.
    /** Strong labels naming what you actually pay. */
    private val payableKw = Regex(
        """place\s+order|grand\s+total|to\s+pay|amount\s+payable|net\s+payable|order\s+total|bill\s+total|payable|\bpay\b""",
        RegexOption.IGNORE_CASE,
    )
    /** Labels that also name a total figure (sub-total / total). */
    private val totalKw = Regex(
        """sub\s*total|subtotal|\btotal\b|\bamount\b""",
        RegexOption.IGNORE_CASE,
    )
    /** Combined keyword rung for label-search functions. */
    private val payableOrTotalKw = Regex("${payableKw.pattern}|${totalKw.pattern}", RegexOption.IGNORE_CASE)
    /**
     * Struck-through / discounted-price markers (MRP, savings line, "was").
     * A line carrying one is treated as NON-payable: an item priced
     * "₹2475.00 … M.R.P.: ₹2700.00 You Save 225" must not read as ₹2700.00,
     * which would inflate the bill total.
     */
    private val strikeKw = Regex(
        """mrp|m\.r\.p|you\s+save|saved|savings|discount|\boff\b|original|\bwas\b""",
        RegexOption.IGNORE_CASE,
    )
    // Amount tokens. Currency-anchored forms win over bare numbers.
    private val currencyNum = Regex("""(?:₹|\brs\.?|\binr)\s*([0-9][0-9,]*(?:\.[0-9]{1,2})?)""", RegexOption.IGNORE_CASE)
    /** A standalone number — not a date/phone fragment or part of another number. */
    private val bareNum = Regex("""(?<![\d.A-Za-z])([0-9][0-9,]{1,7}(?:\.[0-9]{1,2})?)(?![\d.A-Za-z])""")

    // Strict regex set. Currency-anchored or keyword-adjacent only — a bare
    // number in prose is ignored.
    private val strictPatterns = listOf<Regex>(
        Regex("""[₹]\s*([0-9][0-9,]*(?:\.[0-9]{1,2})?)"""),
        Regex("""(?i)(?:\brs\.?|\binr)\s*([0-9][0-9,]*(?:\.[0-9]{1,2})?)"""),
        Regex(
            """(?i)(?:place\s+order|grand\s+total|to\s+pay|\bpay\b|amount\s+payable|net\s+payable|payable|order\s+total|bill\s+total|\btotal\b|sub\s*total|subtotal|\bamount\b)[^\d]{0,10}([0-9][0-9,]*(?:\.[0-9]{1,2})?)""",
        ),
    )

    // Plausibility bounds — a food bill between ₹1 and ₹1,00,000.
    private const val MIN = 1.0
    /**
     * Values outside MIN..MAX are dropped at every stage, never clamped.
     */
    private const val MAX = 100_000.0

    /**
     * Structure-aware extraction over per-line OCR with [OcrLine] bounding-box
     * positions. Resolves the FINAL payable in priority order:
     *  1. a payable or Total / Sub-total label (Place Order / Grand Total /
     *     To Pay / Total / …, bottom-most label wins) → the amount on that
     *     label's row or the nearest numeric row by Y,
     *  2. free-standing currency amounts → bottom-most (final charge),
     *  3. currency amounts on struck rows → the lowest, or the bottom-most,
     *  4. the full text through the strict regex set, the match ending last wins.
     */
    fun extractFromLines(linesIn: List<OcrLine>): Double? {
        // Rewrite misread rupee signs first; every later rung matches on the ₹ glyph and would
        // otherwise miss amounts read as "7256".
        val lines = normalizeRupeeMisreads(linesIn)
        // Struck-through / discounted-price rows are never the payable figure.
        val candidate = lines.filterNot { strikeKw.containsMatchIn(it.text) }
        // A payable or total label beats every later rung, even when a lower unlabelled ₹ amount
        // exists.
        pickByKeyword(candidate, payableOrTotalKw)?.let { return it }

        // Bottom-most free-standing currency amount = final charge on a
        // line-item + total receipt. Weigh only currency-anchored numerics
        // and never a row riding directly above a smaller single price
        // (that upper number is the inflated MRP).
        val currencyLines = mutableListOf<Pair<Double, Int>>()
        // The adjacency filter applies only to this rung; the label rung above sees every
        // non-struck line.
        for (l in removeAdjacentStruckLines(candidate)) {
            currencyAmount(l.text)?.let { currencyLines.add(it to l.y) }
        }
        // Bottom-most by Y; on equal Y the earlier line in input order wins.
        if (currencyLines.isNotEmpty()) return currencyLines.maxByOrNull { it.second }!!.first

        // Nothing currency-anchored survived the strike filter. If the sheet
        // still carries ₹ prices — an item priced
        // "₹4350.00 MRP ₹4950.00 You Save ₹600" shows them only in struck
        // rows — the LOWEST is the real payable: MRP always ≥ selling price.
        // Bare numerics only come back as a last resort.
        val struckCurrency = mutableListOf<Pair<Double, Int>>()
        // Scans all lines, struck ones included, because the filtered list had no currency amount.
        // A struck row's own price stands before its first marker ("₹4350.00 MRP ₹4950.00 You
        // Save ₹600" gives 4350); a row that opens with its marker ("MRP ₹4950.00") gives its amount.
        for (l in lines) {
            (currencyAmount(strikeKw.split(l.text, 2)[0]) ?: currencyAmount(l.text))?.let { struckCurrency.add(it to l.y) }
        }
        if (struckCurrency.isNotEmpty()) {
            // A struck sheet shows price-vs-MRP rows (min = real payable).
            // Otherwise the bottom-most survivor is the charge.
            return if (lines.any { strikeKw.containsMatchIn(it.text) } && struckCurrency.size >= 2)
                struckCurrency.minOf { it.first }
            else struckCurrency.maxByOrNull { it.second }!!.first
        }

        // Last resort: the strict regex set over the whole text; the match
        // ending furthest down the text wins.
        val joined = lines.joinToString("\n") { it.text }
        // Starts at -1 so a match ending at any index can win.
        var lastEnd = -1
        var best: Double? = null
        for (p in strictPatterns) {
            for (m in p.findAll(joined)) {
                val v = m.groupValues[1].replace(",", "").toDoubleOrNull() ?: continue
                // Strict ">" means that on an equal end index the earlier pattern's value is kept.
                if (v in MIN..MAX && m.range.last > lastEnd) {
                    lastEnd = m.range.last
                    best = v
                }
            }
        }
        return best
    }

    /**
     * @param text the OCR text of one image.
     * @return the largest plausible strict-pattern amount, else the largest
     * plausible bare number, or null if nothing plausible is found.
     */
    fun extract(text: String): Double? {
        val hits = mutableListOf<Double>()
        for (p in strictPatterns) {
            for (m in p.findAll(text)) {
                val v = m.groupValues[1].replace(",", "").toDoubleOrNull() ?: continue
                if (v !in MIN..MAX) continue
                hits.add(v)
            }
        }
        // Unlike the line-based path, this takes the largest hit, not the bottom-most.
        if (hits.isNotEmpty()) return hits.max()

        // Final fallback: largest plausible bare number.
        return bareNum.findAll(text)
            .mapNotNull { it.groupValues[1].replace(",", "").toDoubleOrNull() }
            .filter { it in MIN..MAX }
            .toList()
            .maxOrNull()
    }

    /**
     * Real receipts OCR the ₹ glyph as "7" when rendered small ("₹256" →
     * "7256"). So when the image carries at least two plausible 7+digits
     * tokens and no ₹ glyph at all, re-read the 7 as ₹ before amounts are
     * hunted.
     */
    private val sevenPrefixToken = Regex("""(?<![\d.A-Za-z])7([0-9]{2,4})(?![\d.A-Za-z])""")

    private fun normalizeRupeeMisreads(lines: List<OcrLine>): List<OcrLine> {
        val all = lines.joinToString(" ") { it.text }
        // A real ₹ anywhere means the glyph renders, so a leading 7 is taken as a genuine digit.
        if (all.contains('₹')) return lines
        // Counts only tokens whose digits after the 7 are in range: "700" gives 0 and is not
        // counted, "7256" gives 256 and is.
        val misreads = sevenPrefixToken.findAll(all).mapNotNull { it.groupValues[1].toIntOrNull() }
            .count { it.toDouble() in MIN..MAX }
        // One such token alone may be a real amount like 7450; two or more are taken as a pattern
        // of misreads.
        if (misreads < 2) return lines
        return lines.map { it.copy(text = sevenPrefixToken.replace(it.text) { m -> "₹${m.groupValues[1]}" }) }
    }

    /**
     * On small photographed receipts, MRP ("₹2925.00") and the selling price
     * ("₹2155.00 Half") frequently OCR as TWO adjacent lines with no
     * strike/"You Save" marker on either. A line carrying exactly one ₹ figure
     * that sits within two line-heights directly ABOVE a line carrying exactly
     * one ₹ figure smaller than it is the inflated price — drop it, so the
     * bottom-most-amount rule resolves to the real charge. A genuine
     * line-item (₹600) above a grand total (₹4232) is never filtered because
     * the two lines are far apart.
     */
    private fun removeAdjacentStruckLines(lines: List<OcrLine>): List<OcrLine> {
        if (lines.size < 2) return lines
        // Sorting by Y makes each pair vertical neighbours; the result still keeps the input
        // order.
        val sorted = lines.sortedBy { it.y }
        val drop = HashSet<OcrLine>()
        for (k in 0 until sorted.size - 1) {
            val upper = sorted[k]
            val lower = sorted[k + 1]
            val gap = lower.y - upper.y
            // Heights 20 and 24 allow a gap of at most 48 px.
            if (gap > 2 * maxOf(upper.height, lower.height)) continue
            val topV = currencyAmount(upper.text) ?: continue
            val botV = currencyAmount(lower.text) ?: continue
            // Counts raw matches, out-of-range ones included, so a line with a second, implausible
            // ₹ figure is not single.
            val topSingle = currencyNum.findAll(upper.text).count() == 1
            val botSingle = currencyNum.findAll(lower.text).count() == 1
            // Only the upper, larger line is dropped; the lower price survives to be picked.
            if (topSingle && botSingle && topV > botV) drop.add(upper)
        }
        return lines.filter { it !in drop }
    }

    /**
     * Lines matching [kw] carry a payable/total word. The amount is usually on
     * the SAME row ("Grand Total  ₹400"); when it is not (e.g. two-column
     * layouts put only the value on that row), fall back to the nearest
     * numeric row by Y. Among hinted lines pick the LOWEST on the image (a
     * final summary sits below the breakdown). Read via the shared
     * [amountOnLine] discount-aware logic: a keyword row showing [selling
     * price, MRP] yields the selling price.
     */
    private fun pickByKeyword(lines: List<OcrLine>, kw: Regex): Double? {
        val candidates = mutableListOf<Pair<Double, Int>>() // (amount, y)
        for (l in lines) {
            if (!kw.containsMatchIn(l.text)) continue
            // Same-row amount first; the nearest row by Y only when the label row has none.
            val v = amountOnLine(l.text) ?: amountNearY(lines, l) ?: continue
            candidates.add(v to l.y)
        }
        // Bottom-most label wins; labels with no amount nearby are skipped, not treated as null.
        return candidates.maxByOrNull { it.second }?.first
    }

    /** Numeric amount on a row whose Y is within half a line-height (at least 20 px) of [anchor] (nearest wins). */
    private fun amountNearY(lines: List<OcrLine>, anchor: OcrLine): Double? {
        // Height 60 gives a 30 px band; short lines still get 20 px.
        val band = maxOf(20, anchor.height / 2)
        return lines
            .asSequence()
            .filter { it !== anchor && abs(it.y - anchor.y) <= band }
            .mapNotNull { l -> amountOnLine(l.text)?.let { it to abs(l.y - anchor.y) } }
            .minByOrNull { it.second }
            ?.first
    }

    /**
     * The payable figure ON ONE LINE, preferring ₹/rs/inr-anchored amounts
     * over bare numbers. Either set is resolved through [discountAware].
     */
    internal fun amountOnLine(text: String): Double? {
        // Prefer explicit ₹ prices: "₹2155.00 ... M.R.P.: ₹2900" → the lower
        currencyAmount(text)?.let { return it }
        // No currency-anchored amount: fall back to plausible bare numbers.
        val nums = bareNum.findAll(text)
            .mapNotNull { it.groupValues[1].replace(",", "").toDoubleOrNull() }
            .filter { it in MIN..MAX }
            .toList()
        // Bare numbers follow the same two-decreasing rule as currency amounts.
        return discountAware(nums)
    }

    /** Finds all ₹/rs/inr-anchored amounts in [text] and returns the discount-aware pick. */
    private fun currencyAmount(text: String): Double? =
        discountAware(currencyNum.findAll(text)
            .mapNotNull { it.groupValues[1].replace(",", "").toDoubleOrNull() }
            .filter { it in MIN..MAX }
            .toList())

    /**
     * Discount-aware pick from an ordered amount list: single → that value;
     * two decreasing (MRP then selling price) → lowest; otherwise the last
     * (trailing line total / charge). Null on an empty list.
     */
    private fun discountAware(nums: List<Double>): Double? =
        when {
            nums.isEmpty() -> null
            nums.size == 1 -> nums[0]
            // [2700, 2475] gives 2475; an increasing pair like [600, 4232] falls through and gives
            // 4232.
            nums.size == 2 && nums[0] > nums[1] -> nums[1] // two decreasing amounts: take the lower
            else -> nums.last() // trailing line total
        }
}
