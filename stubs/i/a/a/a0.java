// Stand-in for the outside expression engine's number formatting (obfuscated name kept):
// rounds away the last roundingDigits of a double's 17 significant digits and fits the result
// into maxLength characters, in plain or scientific notation.
package i.a.a;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public class a0 {

    public static String b(double value, int maxLength, int roundingDigits) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return Double.toString(value);
        }
        if (value == 0) {
            return "0";
        }
        BigDecimal exact = new BigDecimal(value).round(new MathContext(17 - roundingDigits)).stripTrailingZeros();
        BigDecimal plain = exact;
        while (plain.toPlainString().length() > maxLength && plain.scale() > 0) {
            plain = plain.setScale(plain.scale() - 1, RoundingMode.HALF_EVEN);
        }
        if (plain.toPlainString().length() <= maxLength && plain.signum() != 0) {
            return plain.stripTrailingZeros().toPlainString();
        }
        for (int digits = exact.precision(); digits > 1; digits--) {
            String scientific = scientific(exact.round(new MathContext(digits)));
            if (scientific.length() <= maxLength) {
                return scientific;
            }
        }
        return scientific(exact.round(new MathContext(1)));
    }

    private static String scientific(BigDecimal value) {
        BigDecimal stripped = value.stripTrailingZeros();
        int exponent = stripped.precision() - stripped.scale() - 1;
        return stripped.movePointLeft(exponent).stripTrailingZeros().toPlainString() + "E" + exponent;
    }
}
