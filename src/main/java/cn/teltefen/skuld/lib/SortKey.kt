package cn.teltefen.skuld.lib

/**
 * Fractional-index ordering keys that sort lexicographically as plain strings.
 *
 * Key grammar: an integer part followed by a fraction part.
 * Integer part: head char + mid digits, where:
 *   - head `a`..`z` (positive), length = (head - 'a') + 2
 *   - head `A`..`Z` (negative), length = ('Z' - head) + 2
 *   - `A` followed by 26 zero digits is reserved and never a valid key
 * Characters are digit chars from "0".."9","A".."Z","a".."z" (base-62).
 * Fraction part has a length of 0 or more and no trailing zero.
 */
object SortKey {
    // 62 chars of digit alphabet, given as a string for easy indexOf.
    private const val DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"

    /**
     * ZERO is the smallest digit; fractions may not end with it, because nothing sorts between x
     * and x followed by ZERO.
     */
    private val ZERO = DIGITS[0]

    /**
     * Produces a new ordering key lexicographically between [before] and [after].
     *
     * null means an open boundary on that side: null [before] means "from the start
     * (before everything)" and null [after] means "to the end (after everything)".
     * Empty string is treated identically to null.
     *
     * Requires before < after when both are given (non-null after normalization).
     */
    fun between(before: String?, after: String?): String {
        // Normalize empty-string to null (open boundary).
        val ak = before?.takeIf { it.isNotEmpty() }
        val bk = after?.takeIf { it.isNotEmpty() }

        ak?.let(::validateOrderKey)
        bk?.let(::validateOrderKey)
        // Plain String comparison works because DIGITS and both head ranges are in ascending ASCII
        // order.
        require(ak == null || bk == null || ak < bk) { "$ak >= $bk" }

        // a == null -> between "before-all" and b
        if (ak == null) {
            // "a0" is integer zero with an empty fraction.
            if (bk == null) return "a" + ZERO
            val ib = integerPart(bk)
            val fb = bk.substring(ib.length)
            // The reserved smallest integer cannot be decremented, so stay in it and go below b's
            // fraction, which is non-empty because b itself passed validation.
            return if (ib == "A" + ZERO.toString().repeat(26)) {
                ib + midpoint("", fb)
            } else if (ib < bk) {
                // b's integer part is smaller than b as a whole
                ib
            } else {
                // b == its integer part, so go before b with a decremented int
                decrementInteger(ib) ?: throw IllegalStateException("cannot decrement any more")
            }
        }

        // b == null -> between a and "after-all"
        if (bk == null) {
            val ia = integerPart(ak)
            val fa = ak.substring(ia.length)
            // Only the largest integer ("z" plus 26 'z' digits) fails to increment; then the
            // fraction is extended instead.
            return incrementInteger(ia) ?: (ia + midpoint(fa, null))
        }

        // Both non-null: a < b assumed (require check above).
        val ia = integerPart(ak)
        val fa = ak.substring(ia.length)
        val ib = integerPart(bk)
        val fb = bk.substring(ib.length)
        if (ia == ib) {
            return ia + midpoint(fa, fb)
        }
        val i = incrementInteger(ia) ?: throw IllegalStateException("cannot increment any more")
        // The fallback covers bk being exactly ia+1: between("a0", "a1") gives "a0" + "V" = "a0V".
        return if (i < bk) i else ia + midpoint(fa, null)
    }

    fun after(last: String?): String = between(last, null)
    fun before(first: String?): String = between(null, first)

    /** [n] ascending keys strictly between [a] and [b]. */
    fun nBetween(a: String?, b: String?, n: Int): List<String> {
        if (n <= 0) return emptyList()
        if (n == 1) return listOf(between(a, b))
        if (b == null) {
            var c = between(a, null)
            val result = mutableListOf(c)
            repeat(n - 1) { c = between(c, null); result.add(c) }
            return result
        }
        if (a == null) {
            var c = between(null, b)
            val result = mutableListOf(c)
            repeat(n - 1) { c = between(null, c); result.add(c) }
            // The keys were made descending, each before the previous one, so they are reversed to
            // ascending.
            return result.reversed()
        }
        // Splits the other n-1 keys around c: n=4 gives 2 keys below c and 1 above.
        val mid = n / 2
        val c = between(a, b)
        return nBetween(a, c, mid) + c + nBetween(c, b, n - mid - 1)
    }

    /**
     * Position-aware key for insertion at [index] (clamped to [0, size]) in a list
     * whose existing keys are already sorted ([ordered] not re-sorted).
     */
    fun forPosition(ordered: List<String>, index: Int): String {
        // The neighbours at i-1 and i must be strictly ascending, or between throws.
        val i = index.coerceIn(0, ordered.size)
        return between(
            if (i > 0) ordered[i - 1] else null,
            if (i < ordered.size) ordered[i] else null,
        )
    }

    // ---- internal helpers ----

    /** Fraction strictly between [a] and [b]; null [b] means no upper bound. */
    private fun midpoint(a: String, b: String?): String {
        require(b == null || a < b) { "$a >= $b" }
        require(!a.endsWith(ZERO) && !(b != null && b.endsWith(ZERO))) { "trailing zero" }
        if (b != null) {
            var n = 0
            // Skip the common prefix, padding a with ZERO where it is shorter.
            while (n < b.length) {
                val ca = if (n < a.length) a[n] else ZERO
                val cb = b[n]
                if (ca == cb) n++ else break
            }
            if (n > 0) {
                // same prefix of length n; recurse on rest
                return b.substring(0, n) + midpoint(a.drop(n), b.substring(n))
            }
        }
        // first digits differ
        val da = if (a.isNotEmpty()) DIGITS.indexOf(a[0]) else 0
        // A missing upper bound acts as digit 62, one past 'z'.
        val db = if (b != null) DIGITS.indexOf(b[0]) else DIGITS.length
        if (db - da > 1) {
            // Rounds up: between 0 and 62 this gives 31, 'V'.
            val mid = (da + db + 1) / 2
            return DIGITS[mid].toString()
        }
        // b's first digit alone sorts below b, which has more digits and no trailing zero, yet
        // above a.
        if (b != null && b.length > 1) {
            return b.substring(0, 1)
        }
        // last ditch: a exists and (b == null || b.size == 1)
        return DIGITS[da] + midpoint(a.drop(1), null)
    }

    /**
     * Lowercase heads grow with value and uppercase heads shrink: 'a' and 'Z' give 2 chars, 'z'
     * and 'A' give 27.
     */
    private fun integerLength(head: Char): Int = when (head) {
        in 'a'..'z' -> head - 'a' + 2
        in 'A'..'Z' -> 'Z' - head + 2
        else -> error("invalid order key head: $head")
    }

    private fun integerPart(key: String): String {
        val len = integerLength(key[0])
        // A key shorter than its head demands is rejected.
        require(len <= key.length) { "invalid order key: $key" }
        return key.substring(0, len)
    }

    private fun validateInteger(s: String) {
        require(s.length == integerLength(s[0])) { "invalid integer part of order key: $s" }
    }

    private fun validateOrderKey(key: String) {
        require(key != "A" + ZERO.toString().repeat(26)) { "invalid order key: $key" }
        val i = integerPart(key)
        val fraction = key.substring(i.length)
        require(!fraction.endsWith(ZERO)) { "invalid order key: $key" }
    }

    /** Smallest integer strictly > [x]; null if that would leave the key space. */
    private fun incrementInteger(x: String): String? {
        validateInteger(x)
        val head = x[0]
        val digs = x.drop(1).toCharArray()
        var carry = true
        var i = digs.size - 1
        while (carry && i >= 0) {
            val d = DIGITS.indexOf(digs[i]) + 1
            if (d == DIGITS.length) {
                digs[i] = ZERO // overflow: wrap to zero and carry into the previous digit
            } else {
                digs[i] = DIGITS[d]
                carry = false
            }
            i--
        }
        if (!carry) return head + String(digs)
        // After "Zz", the top of the negative range, comes zero, "a0".
        if (head == 'Z') return "a" + ZERO
        if (head == 'z') return null
        val h2 = head + 1
        // All digits are zero here; positive heads gain a digit and negative heads lose one: "az"
        // becomes "b00", and "Yzz" becomes "Z0".
        val digs2 = if (h2 > 'a') String(digs) + ZERO else String(digs).dropLast(1)
        return h2 + digs2
    }

    /** Largest integer strictly < [x]; null if that would leave the key space. */
    private fun decrementInteger(x: String): String? {
        validateInteger(x)
        val head = x[0]
        val digs = x.drop(1).toCharArray()
        val last = DIGITS.last()
        var borrow = true
        var i = digs.size - 1
        while (borrow && i >= 0) {
            val d = DIGITS.indexOf(digs[i]) - 1
            if (d == -1) {
                digs[i] = last
            } else {
                digs[i] = DIGITS[d]
                borrow = false
            }
            i--
        }
        if (!borrow) return head + String(digs)
        // Below zero, "a0", comes "Zz".
        if (head == 'a') return "Z" + last
        if (head == 'A') return null
        val h2 = head - 1
        // All digits are 'z' here: "b00" becomes "az", and "Z0" becomes "Yzz".
        val digs2 = if (h2 < 'Z') String(digs) + last else String(digs).dropLast(1)
        return h2 + digs2
    }
}

/** Orders [items] by [key], breaking ties by [id]. */
fun <T> sortByKey(items: List<T>, key: (T) -> String, id: (T) -> String): List<T> =
    items.sortedWith(compareBy(key, id))
