package unnamed;

/**
 * Portable decimal number with a long mantissa and a base-ten exponent.
 */
public class DecimalNumber
{
	// Error constants.
	private static final DecimalNumber OVERFLOW = new DecimalNumber(Long.MAX_VALUE, Short.MAX_VALUE);

	// Mathematical constants.
	private static final DecimalNumber SQRT3 = new DecimalNumber(1732050807568877294L, (short) -18);
	public static final DecimalNumber PI = new DecimalNumber(3141592653589793238L, (short) -18);
	public static final DecimalNumber ZERO = new DecimalNumber();
	public static final DecimalNumber ONE = new DecimalNumber(1);
	public static final DecimalNumber E = new DecimalNumber(271828182845904512L, (short) -17);
	private static final DecimalNumber LN10 = new DecimalNumber(2302585092994045684L,
		(short) -18);
	/**
	 * Static fields initialise in textual order, so these derived constants must stay below PI.
	 */
	private static final DecimalNumber HALF_PI = PI.divideByLong(2);
	private static final DecimalNumber PI_OVER_SIX = HALF_PI.divideByLong(3);
	private static final DecimalNumber PI_OVER_TWELVE = PI_OVER_SIX.divideByLong(2);
	private static final DecimalNumber TWO_PI = PI.multiplyByLong(2);
	private static final DecimalNumber FOUR_PI = PI.multiplyByLong(4);

	private long mantissa;
	private short exponent;

	public DecimalNumber()
	{
		exponent = 0;
		mantissa = 0;
	}

	public DecimalNumber(long mantissa)
	{
		this.mantissa = mantissa;
		exponent = 0;
	}

	public DecimalNumber(long mantissa, short exponent)
	{
		this.mantissa = mantissa;
		// A zero mantissa always carries exponent 0, so every zero has the same fields.
		if (this.mantissa == 0)
			this.exponent = 0;
		else
			this.exponent = exponent;
	}

	public DecimalNumber(DecimalNumber other)
	{
		mantissa = other.mantissa;
		if (mantissa == 0)
			exponent = 0;
		else
			exponent = other.exponent;
	}

	public long getMantissa()
	{
		return mantissa;
	}

	public short getExponent()
	{
		return exponent;
	}

	public long toLong()
	{
		// Truncates toward zero, e.g. mantissa 25 with exponent -1 gives 2.
		long exp = exponent;
		long m = mantissa;
		while (exp != 0)
			if (exp < 0) {
				m /= 10;
				exp++;
			}
			else {
				m *= 10;
				exp--;
			}
		return m;
	}

	public boolean isNaN()
	{
		// OVERFLOW doubles as NaN: overflow, division by zero and out-of-domain arguments all
		// return a copy of it, and any value with exactly these fields tests as NaN.
		return mantissa == OVERFLOW.mantissa && exponent == OVERFLOW.exponent;
	}

	/**
	 * Compares this object with the specified object for numeric equality, using
	 * {@link #isEqualTo(DecimalNumber)}.
	 */
	public boolean equals(Object o)
	{
		if (o == this)
			return true;
		if (!(o instanceof DecimalNumber))
			return false;
		return isEqualTo((DecimalNumber) o);
	}

	/** Equal values, such as 15e-1 and 150e-2, hash alike, as trailing zeros are dropped first. */
	public int hashCode()
	{
		DecimalNumber n = new DecimalNumber(this);
		n.normalize();
		return (int) (n.mantissa ^ (n.mantissa >>> 32)) ^ n.exponent;
	}

	/** Returns the plain decimal string. */
	public String toString()
	{
		return format(-1, null, 0);
	}

	/**
	 * Formats the representation of the DecimalNumber to a string.
	 *
	 * @param decimals
	 *            Number of digits after the decimal point, or -1 to use as many as necessary.
	 * @param prefix
	 *            An optional string inserted in front of the digits.
	 * @param multiplicator
	 *            A power of ten added to the exponent before formatting (e.g. 3 or -6 to
	 *            multiply the number by 10^3 or 10^-6).
	 */
	public String format(int decimals, String prefix, int multiplicator)
	{
		if (isNaN())
			return "NaN"; //$NON-NLS-1$

		// Trailing zeros are stripped first, so mantissa 1500 with exponent -3 prints as "1.5",
		// not "1.500".
		normalize();
		long mantissa = this.mantissa;
		long exponent = this.exponent + multiplicator;

		// Main routine, to get the string.
		String s = Long.toString(mantissa);
		int len = s.length();
		StringBuffer sb = new StringBuffer();

		boolean neg = false;
		if (mantissa < 0) {
			neg = true;
			s = s.substring(1, len);
			len--;
		}
		int dp = -1;
		// Standard decimal number.
		if (exponent < 0) {
			// Mantissa 12345 with exponent -2 gives "123.45"; mantissa 5 with exponent -3 gives
			// "0.005".
			int decimalpos = (int) Math.abs(exponent);
			if (decimalpos < len) { // normal type of number
				dp = len - decimalpos;
				sb.append(s.substring(0, dp)); // whole part of number
				sb.append("."); //$NON-NLS-1$
				sb.append(s.substring(dp)); // fractional part of number
			}
			else { // case: (len <= decimalpos)
				dp = 1;
				sb.append("0."); //$NON-NLS-1$
				for (int z = 0; z < (decimalpos - len); z++)
					sb.append("0"); //$NON-NLS-1$
				sb.append(s); // append mantissa
			}
		}
		else { // case exponent >= 0
			dp = -1;
			sb.append(s); // append mantissa
			for (int z = 0; z < exponent; z++)
				sb.append("0"); //$NON-NLS-1$
		}

		// Pads with zeros or rounds half up to the requested digits. "9.96" at one decimal carries
		// through both nines, a leading '1' is inserted, and the result is "10.0".
		if (decimals >= 0) {
			int len2 = sb.length();
			int current;
			if (dp >= 0)
				current = len2 - dp - 1;
			else
				current = 0;
			// len2 includes decimal point
			if (decimals > current) {
				if (current == 0)
					sb.append('.');
				for (int z = 0; z < decimals - current; z++)
					sb.append('0');
			}
			else if (decimals < current) {
				char firstremove = sb.charAt(dp + decimals + 1);
				boolean round = firstremove >= '5';
				if (round) {
					for (int z = dp + decimals; (z >= 0) && round; z--) {
						char current2 = sb.charAt(z);
						if (current2 == '.')
							continue;
						char next;
						if (current2 == '9')
							next = '0';
						else {
							next = (char) (current2 + 1);
							round = false;
						}
						sb.setCharAt(z, next);
					}
					if (round) {
						len2++;
						dp++;
						sb.insert(0, '1');
					}
				}
				// With no decimals the cut starts at the point itself, so "2.5" becomes "3" with
				// no trailing '.'.
				if (decimals == 0)
					sb.delete(dp, len2);
				else
					sb.delete(dp + decimals + 1, len2);
			}
		}
		// The prefix goes after any minus sign and before all digits; digits are not grouped.
		if (prefix != null)
			sb.insert(0, prefix);
		if (neg)
			sb.insert(0, '-');
		String text = sb.toString();
		sb = null;
		return text;
	}

	public DecimalNumber add(DecimalNumber other)
	{
		// Exponents are aligned by scaling the mantissa with the larger exponent up by ten while
		// it stays below OVERFLOW_FACTOR, otherwise by dropping a digit from the other. For
		// example, 15e1 + 3e0 becomes 150 + 3 at exponent 0.
		if (other.isEqualTo(ZERO))
			return new DecimalNumber(this);

		// adjust the numbers:

		short e1 = this.exponent;
		short e2 = other.exponent;
		long m1 = this.mantissa;
		long m2 = other.mantissa;
		while (e1 != e2)
			if (e1 > e2)
				if (Math.abs(m1) < OVERFLOW_FACTOR) {
					// multiply the bigger exponent
					m1 *= 10;
					e1--;
				}
				else {
					m2 = m2 / 10;
					e2++;
				}
			else // case: e1 < e2
			if (Math.abs(m2) < OVERFLOW_FACTOR) {
				// multiply the bigger exponent
				m2 *= 10;
				e2--;
			}
			else {
				m1 = m1 / 10;
				e1++;
			}

		// Check for overflow:
		if (((m1 > 0) && (m2 > (Long.MAX_VALUE - m1)))
				|| ((m1 < 0) && (m2 < (Long.MIN_VALUE - m1)))) {
			// If the sum would overflow a long, one digit is dropped from both operands and the
			// check is repeated; a second failure returns OVERFLOW.
			m1 /= 10;
			e1++;
			m2 /= 10;
			e2++;
		}
		if ((m1 > 0) && (m2 > (Long.MAX_VALUE - m1)))
			return new DecimalNumber(OVERFLOW);
		if ((m1 < 0) && (m2 < (Long.MIN_VALUE - m1)))
			return new DecimalNumber(OVERFLOW);
		DecimalNumber dn = new DecimalNumber(m1 + m2, e1);
		dn.roundIfOverflow();
		return dn;
	}

	public DecimalNumber subtract(DecimalNumber other)
	{
		if (other.isEqualTo(ZERO))
			return new DecimalNumber(mantissa, exponent);
		return add(new DecimalNumber(-other.mantissa, other.exponent));
	}

	public DecimalNumber multiplyByLong(long other)
	{
		return multiply(new DecimalNumber(other, (short) 0));
	}

	public DecimalNumber multiply(DecimalNumber other)
	{
		// The zero shortcut also keeps the shrink loop below from dividing by a zero mantissa.
		if (other.isEqualTo(ZERO) || isEqualTo(ZERO))
			return new DecimalNumber(ZERO);

		// This is an optimization:
		if (other.isEqualTo(ONE))
			return new DecimalNumber(this);

		// The shrinking below works on copies, so the operands, such as PI, keep their digits.
		DecimalNumber self = new DecimalNumber(this);
		other = new DecimalNumber(other);
		boolean thisneg = (self.mantissa < 0);
		if (thisneg)
			self.mantissa = -self.mantissa;
		boolean otherneg = (other.mantissa < 0);
		if (otherneg)
			other.mantissa = -other.mantissa;
		// First, shrink the mantissas, to avoid overflow:
		while (true) {
			// Each pass drops a digit from the larger magnitude and raises its exponent until the
			// product of the magnitudes fits in a long.
			if (other.mantissa > self.mantissa) {
				if ((Long.MAX_VALUE / self.mantissa) < other.mantissa) {
					other.mantissa /= 10;
					other.exponent++;
					continue;
				}
			}
			else if ((Long.MAX_VALUE / other.mantissa) < self.mantissa) {
				self.mantissa /= 10;
				self.exponent++;
				continue;
			}
			break;
		}
		if (thisneg)
			self.mantissa = -self.mantissa;
		if (otherneg)
			other.mantissa = -other.mantissa;

		short newexp = (short) (self.exponent + other.exponent);
		long newman = self.mantissa * other.mantissa;
		DecimalNumber dn = new DecimalNumber(newman, newexp);
		dn.roundIfOverflow();
		return dn;
	}

	public DecimalNumber divideByLong(long other)
	{
		return divide(new DecimalNumber(other, (short) 0));
	}

	public DecimalNumber divide(DecimalNumber other)
	{
		// A zero divisor returns OVERFLOW rather than throwing.
		if (other.mantissa == 0) {
			return new DecimalNumber(OVERFLOW);
		}
		if (other.isEqualTo(ONE))
			return new DecimalNumber(this);

		short e1 = this.exponent;
		short e2 = other.exponent;
		long m2 = other.mantissa;
		long res = this.mantissa;
		if (res == 0)
			return new DecimalNumber(ZERO);

		long digit = 0;

		// Long division, one decimal digit per step, until exact or the quotient nears Long.MAX_VALUE / 10.
		do {
			// Example, 1 / 4: remainder 1 becomes 10 (digit 2, remainder 2), then 20 (digit 5,
			// remainder 0), so digit is 25 and the exponent is -2, giving 0.25.
			digit += (res / m2);
			res %= m2;
			if ((res == 0) || (Math.abs(digit) > 922337203685477580L))
				break;
			// When the remainder can no longer be multiplied by ten, the divisor loses a digit
			// instead and e2 rises.
			if (Math.abs(res) > 922337203685477580L) {
				m2 /= 10;
				e2++;
			}
			else {
				res *= 10;
				e1--;
			}
			digit *= 10;
		} while (true);

		DecimalNumber d = new DecimalNumber(digit, (short) (e1 - e2));
		d.normalize();
		return d;
	}

	// Long.MAX_VALUE / 100: mantissas below this can safely be multiplied by ten.
	static final long OVERFLOW_FACTOR = 92233720368547758L;

	public void normalize()
	{
		if (mantissa == 0)
			return;
		// The zero guard matters because 0 % 10 == 0 would loop forever.
		while ((mantissa % 10) == 0) {
			mantissa /= 10;
			exponent++;
		}
	}

	private void roundIfOverflow()
	{
		// The final +1 is applied whatever digits were dropped; trailing 9s are dropped as well,
		// so the +1 never carries into an extra digit.
		if (mantissa > OVERFLOW_FACTOR) {
			// Drop digits until the mantissa is small enough and does not end in 9, then round up by 1
			while ((mantissa > OVERFLOW_FACTOR) || ((mantissa % 10) == 9)) {
				mantissa /= 10;
				exponent++;
			}
			mantissa += 1;
		}
	}

	public boolean isGreaterThan(DecimalNumber other)
	{
		long e1 = exponent;
		long e2 = other.exponent;
		long m1 = this.mantissa;
		long m2 = other.mantissa;
		// When one mantissa cannot grow, digits are dropped from the other, so values differing
		// only in those digits compare as not greater.
		while (e1 != e2)
			if (e1 > e2) {
				if (Math.abs(m1) < OVERFLOW_FACTOR) {
					// multiply by ten
					m1 *= 10;
					e1--;
				}
				else {
					m2 = m2 / 10;
					e2++;
				}
			}
			else // case: e1 < e2
			if (Math.abs(m2) < OVERFLOW_FACTOR) {
				// multiply by ten
				m2 *= 10;
				e2--;
			}
			else {
				m1 = m1 / 10;
				e1++;
			}
		return m1 > m2;
	}

	public boolean isLessThanLong(long other)
	{
		return isLessThan(new DecimalNumber(other, (short) 0));
	}

	public boolean isLessThan(DecimalNumber other)
	{
		long e1 = exponent;
		long e2 = other.exponent;
		long m1 = this.mantissa;
		long m2 = other.mantissa;
		while (e1 != e2)
			if (e1 > e2) {
				if (Math.abs(m1) < OVERFLOW_FACTOR) {
					// multiply by ten
					m1 *= 10;
					e1--;
				}
				else {
					m2 = m2 / 10;
					e2++;
				}
			}
			else // case: e1 < e2
			if (Math.abs(m2) < OVERFLOW_FACTOR) {
				// multiply by ten
				m2 *= 10;
				e2--;
			}
			else {
				m1 = m1 / 10;
				e1++;
			}
		return m1 < m2;
	}

	/**
	 * Test equality without converting to string
	 */
	public boolean isEqualTo(DecimalNumber other)
	{
		long e1 = exponent;
		long e2 = other.exponent;
		long m1 = this.mantissa;
		long m2 = other.mantissa;
		if (((m1 == 0) && (m2 == 0)) || ((m1 == m2) && (e1 == e2)))
			return true;

		// Nonzero values whose exponents differ by more than 20 are treated as unequal without
		// aligning.
		long diff = e1 - e2;
		if (diff < -20 || diff > 20)
			return false;

		while (e1 != e2)
			if (e1 > e2) {
				if (Math.abs(m1) < OVERFLOW_FACTOR) {
					// multiply by ten
					m1 *= 10;
					e1--;
				}
				else {
					m2 = m2 / 10;
					e2++;
				}
			}
			else // case: e1 < e2
			if (Math.abs(m2) < OVERFLOW_FACTOR) {
				// multiply by ten
				m2 *= 10;
				e2--;
			}
			else {
				m1 = m1 / 10;
				e1++;
			}
		return m1 == m2;
	}

	public DecimalNumber negate()
	{
		return new DecimalNumber(-mantissa, exponent);
	}

	/** @return the sine of this angle in radians */
	public static DecimalNumber sin(DecimalNumber x)
	{
		// Rotate X to be between -PI and PI:
		while (x.isGreaterThan(PI))
			x = x.subtract(TWO_PI);

		while (x.isLessThan(PI.negate()))
			x = x.add(TWO_PI);

		// Taylor series up to x^11, applied after reducing x to between -PI and PI.
		DecimalNumber x3 = x.multiply(x.multiply(x));
		DecimalNumber t3 = x3.divideByLong(6); // 1/3! x^3
		DecimalNumber x5 = x.multiply(x.multiply(x3));
		DecimalNumber t5 = x5.divideByLong(120); // 1/5! x^5
		DecimalNumber x7 = x.multiply(x.multiply(x5));
		DecimalNumber t7 = x7.divideByLong(5040); // 1/7! x^7
		DecimalNumber x9 = x.multiply(x.multiply(x7));
		DecimalNumber t9 = x9.divideByLong(362880); // 1/9! x^9
		DecimalNumber t11 = x.multiply(x.multiply(x9)).divideByLong(39916800); // 1/11! x^11

		DecimalNumber result = x.subtract(t3).add(t5).subtract(t7).add(t9).subtract(t11);

		// Results within 1e-6 of 1 or -1 snap to 1 or -1, and those within 5e-4 of zero snap to 0,
		// so sin(PI) returns exactly 0.
		if (result.isLessThan(new DecimalNumber(-999999, (short) -6)))
			return new DecimalNumber(-1);
		if (result.isGreaterThan(new DecimalNumber(999999, (short) -6)))
			return new DecimalNumber(1);
		if (result.isGreaterThan(new DecimalNumber(-5, (short) -4))
				&& result.isLessThan(new DecimalNumber(5, (short) -4)))
			return new DecimalNumber(0);

		return result;
	}

	/** @return the cosine of this angle in radians */
	public static DecimalNumber cos(DecimalNumber x)
	{
		while (x.isGreaterThan(PI))
			x = x.subtract(TWO_PI);

		while (x.isLessThan(PI.negate()))
			x = x.add(TWO_PI);

		DecimalNumber x2 = x.multiply(x);
		DecimalNumber t2 = x2.divideByLong(2); // 1/2! x^2
		DecimalNumber x4 = x2.multiply(x2);
		DecimalNumber t4 = x4.divideByLong(24); // 1/4! x^4
		DecimalNumber t6 = x2.multiply(x4).divideByLong(720); // 1/6! x^6
		DecimalNumber x8 = x4.multiply(x4);
		DecimalNumber t8 = x8.divideByLong(40320); // 1/8! x^8
		DecimalNumber t10 = x8.multiply(x2).divideByLong(3628800); // 1/10! x^10

		DecimalNumber result = ONE.subtract(t2).add(t4).subtract(t6).add(t8).subtract(t10);

		// Normalize for underflow:
		if (result.isLessThan(new DecimalNumber(-999999, (short) -6)))
			return new DecimalNumber(-1);
		if (result.isGreaterThan(new DecimalNumber(999999, (short) -6)))
			return new DecimalNumber(1);
		if (result.isGreaterThan(new DecimalNumber(-5, (short) -4))
				&& result.isLessThan(new DecimalNumber(5, (short) -4))) {
			return new DecimalNumber(0);
		}
		return result;
	}

	/** @return the square root of x */
	public static DecimalNumber sqrt(DecimalNumber x)
	{
		int count = 0;
		boolean invert = false;
		if (x.isLessThan(ZERO))
			return new DecimalNumber(OVERFLOW);

		if (x.isEqualTo(ZERO))
			return new DecimalNumber(ZERO);

		if (x.isEqualTo(ONE))
			return new DecimalNumber(ONE);

		if (x.isLessThan(ONE)) {
			invert = true;
			x = ONE.divide(x);
		}
		// Split off an even power of ten, then reduce the rest below 16 by powers of 16.
		long p0 = x.exponent / 2;
		// Example, 1234: the even power of ten is 10^0, two divisions by 16 leave about 4.82, five
		// Newton steps give about 2.195, and two multiplications by 4 give about 35.13. Java
		// integer division truncates, so exponent -3 gives p0 -1 and leaves one power of ten in
		// the reduced value.
		DecimalNumber reduced = new DecimalNumber(x.mantissa, (short) (x.exponent - 2 * p0));

		while (reduced.isGreaterThan(new DecimalNumber(16))) {
			count++;
			reduced = reduced.divideByLong(16);
		}
		// Newton-Raphson iterations starting from 2.
		DecimalNumber r = new DecimalNumber(2);
		for (int i = 5; i > 0; i--)
			r = r.add(reduced.divide(r)).divideByLong(2);
		while (count > 0) {
			count--;
			r = r.multiplyByLong(4);
		}
		r.exponent += p0;
		if (invert)
			r = ONE.divide(r);
		return r;
	}

	/** @return the tangent of the specified angle in radians */
	public static DecimalNumber tan(DecimalNumber x)
	{
		// cos snaps near-zero values to 0, so angles such as PI/2 return OVERFLOW.
		DecimalNumber c = cos(x);
		if (c.isEqualTo(ZERO))
			return new DecimalNumber(OVERFLOW);
		DecimalNumber s = sin(x);
		return s.divide(c);
	}

	public static DecimalNumber parse(String source, int radix)
	{
		boolean neg = false;

		// An empty source throws. The radix applies only to the mantissa digits; the exponent
		// after 'E' is always parsed in base ten.
		if (source.charAt(0) == '-') {
			source = source.substring(1);
			neg = true;
		}
		int decimalPos = source.indexOf("."); //$NON-NLS-1$
		long exp = 0;

		int ePos = source.indexOf('E');
		if (ePos == -1)
			ePos = source.indexOf('e');
		if (ePos != -1) {
			exp = Long.parseLong(new String(source.substring(ePos + 1)));
			source = source.substring(0, ePos);
		}

		// Remove the decimal point and leading zeroes:
		if (decimalPos != -1) {
			// Counts fraction digits up to the first non-digit. "-12.50e2" ends with mantissa
			// -1250 and exponent 0, which normalize() turns into -125e1.
			for (int z = decimalPos + 1; (z < source.length())
					&& Character.isDigit(source.charAt(z)); z++)
				exp--;
			source = source.substring(0, decimalPos) + source.substring(decimalPos + 1);
			while ((source.length() > 1) && (source.charAt(0) == '0') && (source.charAt(1) != '.'))
				source = source.substring(1);
		}
		long res = 0;

		int srcLen = source.length();
		// Make sure the number does not have more than 18 (safe) digits
		// that may cause overflow of long.
		StringBuffer buf = new StringBuffer(source);
		// Digits beyond 18 are cut, not rounded, and each cut raises the exponent; 18 digits
		// always fit in a long.
		while (srcLen > 18) {
			buf.deleteCharAt(srcLen - 1);
			srcLen--;
			exp++;
		}
		res = Long.parseLong(buf.toString(), radix);
		if (neg)
			res = -res;
		source = null;

		DecimalNumber dn = new DecimalNumber(res, (short) exp);
		dn.normalize();
		return dn;
	}

	/** @return the arccosine of the specified value. */
	public static DecimalNumber acos(DecimalNumber x)
	{
		DecimalNumber y = asin(x);
		if (y.isNaN())
			return y;
		return HALF_PI.subtract(y);
	}

	/** @return the arcsine of the specified value. */
	public static DecimalNumber asin(DecimalNumber x)
	{
		if (x.isLessThan(ONE.negate()) || x.isGreaterThan(ONE))
			return new DecimalNumber(OVERFLOW);
		if (x.isEqualTo(ONE.negate()))
			return HALF_PI.negate();
		if (x.isEqualTo(ONE))
			return HALF_PI;
		// The x = ±1 cases return early because sqrt(1 - x²) would be zero here.
		DecimalNumber xx = x.multiply(x);
		DecimalNumber y = sqrt(ONE.subtract(xx));
		DecimalNumber z = x.divide(y);
		return atan(z);
	}

	/**
	 * @return the arctangent of the specified value, using a rational approximation for
	 *         small arguments.
	 */
	public static DecimalNumber atan(DecimalNumber y)
	{
		boolean negative, complement;
		DecimalNumber a, t, yy, c;
		int p = 0;
		negative = false;
		complement = false;

		if (y.isLessThan(ZERO)) {
			negative = true;
			y = y.negate();
		}

		if (y.isGreaterThan(ONE)) {
			complement = true;
			y = ONE.divide(y);
		}

		// Each pass maps y to (y√3 - 1)/(y + √3), which is tan(atan y - PI/6); p counts the passes
		// so PI/6 is added back once for each.
		while (y.isGreaterThan(PI_OVER_TWELVE)) {
			p++;
			t = y.add(SQRT3);
			c = ONE.divide(t);
			DecimalNumber r = y.multiply(SQRT3);
			DecimalNumber q = r.subtract(ONE);
			y = q.multiply(c);
		}

		// Get here with y no greater than PI/12:

		yy = y.multiply(y);
		a = yy.add(new DecimalNumber(14087812, (short) -7)); // yy + 1.4087812;
		t = new DecimalNumber(55913709, (short) -8).divide(a).add(
			new DecimalNumber(60310579, (short) -8)); // 0.55913709/a+0.60310579;
		t = t.subtract(yy.multiply(new DecimalNumber(5160454, (short) -8)));
		t = t.multiply(y);

		while (p > 0) {
			p--;
			t = t.add(PI_OVER_SIX);
		}

		if (complement)
			t = HALF_PI.subtract(t);

		if (negative)
			t = t.negate();
		return t;
	}

	/** @return the base-e exponential of x */
	public static DecimalNumber exp(DecimalNumber x)
	{
		if (x.isEqualTo(ZERO))
			return new DecimalNumber(ONE);
		DecimalNumber s = new DecimalNumber(ONE);
		// e ^ x = x^0 / 0! + x / 1! + x^2 / 2! + ...
		long i = 1; // to hold denominator

		DecimalNumber temp = null;
		// A negative x is computed as 1 / e^|x|, so every series term is positive.
		boolean neg = x.isLessThan(ZERO);
		if (neg)
			x = x.negate();
		// x is halved until it is at most 8, where the terms below still suffice, and the sum is
		// squared once per halving: e^50 = (e^6.25)^8.
		int halvings = 0;
		while (x.isGreaterThan(new DecimalNumber(8))) {
			halvings++;
			x = x.divideByLong(2);
		}
		temp = new DecimalNumber(x).divideByLong(i);
		// Adds terms up to x^48/48!; each new term is the previous one times x / i.
		for (i = 2; i < 50; i++) {
			s = s.add(temp);
			temp = temp.multiply(x).divideByLong(i);
		}
		for (int k = 0; k < halvings; k++)
			s = s.multiply(s);
		if (neg)
			return ONE.divide(s);

		return s;
	}

	// Private method for ln(), using the series ln(x) = 2 * atanh((x - 1) / (x + 1)).
	// This formula is valid for any positive real value.
	private static DecimalNumber lnSeries(DecimalNumber x)
	{
		if (!x.isGreaterThan(ZERO))
			return new DecimalNumber(OVERFLOW);
		DecimalNumber sum = new DecimalNumber(ZERO);
		DecimalNumber y = (x.subtract(ONE)).divide(x.add(ONE));
		DecimalNumber z = new DecimalNumber(y);
		DecimalNumber yy = z.multiply(y);
		// Sums y^i / i over the odd i below 50, which is 25 terms.
		for (long i = 1; i < 50; i += 2) {
			sum = sum.add(z.divideByLong(i));
			z = z.multiply(yy);
		}

		sum = sum.multiplyByLong(2);
		return sum;
	}

	/** @return the natural logarithm of the specified value */
	public static DecimalNumber ln(DecimalNumber x)
	{
		if (!x.isGreaterThan(ZERO))
			return new DecimalNumber(OVERFLOW);

		// x is halved until it is at most 1, and ln 2 is added back per halving. For example, 5 →
		// 0.625 after three halvings, so ln 5 = ln 0.625 + 3 ln 2. Below 1, ln x = -ln(1/x), as the
		// series converges slowly near 0.
		if (x.isLessThan(ONE))
			return ln(ONE.divide(x)).negate();
		DecimalNumber cache = lnSeries(new DecimalNumber(5, (short) -1)); // ln(0.5) = -ln(2)

		int shifts = 0;
		while (x.isGreaterThan(ONE)) {
			shifts++;
			x = x.divideByLong(2);
		}

		DecimalNumber sum = lnSeries(x);
		for (int i = 0; i < shifts; i++) {
			sum = sum.subtract(cache);
		}
		return sum;
	}

	/** @return the base 10 logarithm of the specified value */
	public static DecimalNumber log10(DecimalNumber x)
	{
		if (!x.isGreaterThan(ZERO))
			return new DecimalNumber(OVERFLOW);

		int exp = 0;
		// Scales by tens into the range near 1 and counts the steps. For example, 250 becomes 0.25
		// with exp 3, giving 3 + ln 0.25 / ln 10, about 2.398.
		if (x.isGreaterThan(ONE)) {
			while (x.isGreaterThan(ONE)) {
				x = x.divideByLong(10);
				exp++;
			}
		}
		else {
			while (x.isLessThan(ONE)) {
				x = x.multiplyByLong(10);
				exp--;
			}
		}
		DecimalNumber result = new DecimalNumber(exp);
		if (!x.isEqualTo(ONE))
			result = result.add(ln(x).divide(LN10));
		return result;
	}

	public static DecimalNumber power(DecimalNumber base, DecimalNumber exponent)
	{
		DecimalNumber result;
		// The base checks run before the exponent checks, so 0^0 returns 0 and 0^-1 also returns
		// 0.
		if (base.isEqualTo(ZERO))
			return new DecimalNumber(ZERO); // zero to anything is zero
		if (base.isEqualTo(ONE))
			return new DecimalNumber(ONE); // one to anything is one
		if (exponent.isEqualTo(ZERO))
			return new DecimalNumber(ONE); // anything to the zero is one
		if (exponent.isEqualTo(ONE))
			return new DecimalNumber(base); // anything to the first is unchanged

		// Integer exponent. Result calculated by repeated multiplication.
		long intExp = exponent.toLong();
		// An exponent counts as an integer when it equals its truncated value. For a negative
		// exponent the loop still multiplies |n| - 1 times, so 2^-3 builds 8 and returns 1/8.
		// Other exponents use e^(v·ln x), and for a base below zero they return OVERFLOW.
		if (exponent.isEqualTo(new DecimalNumber(intExp))) {
			boolean neg = false;
			if (exponent.isLessThanLong(0)) {
				neg = true;
			}
			result = new DecimalNumber(base);
			for (long i = 1; i < (neg ? -intExp : intExp); i++) {
				result = result.multiply(base);
			}

			if (neg) {
				return ONE.divide(result); // reciprocal starting from base
			}
			else {
				return result;
			}
		}

		// Non-integer exponent. Result calculated as e^(v * ln(x)).
		if (base.isGreaterThan(ZERO))
			return exp(exponent.multiply(ln(base)));
		else
			return new DecimalNumber(OVERFLOW);
	}

	/** @return the absolute value of a DecimalNumber */
	public static DecimalNumber abs(DecimalNumber value)
	{
		if (value.mantissa < 0)
			return value.negate();
		return new DecimalNumber(value);
	}
}
