/*
 * Evaluates the calculator's expression text: decimal numbers joined by + − × ÷ (U+2212, U+00D7,
 * U+00F7), × and ÷ before + and −, with an optional leading −. The result is written in the same
 * notation, so it can be typed on. Malformed input and division by zero throw a RuntimeException.
 */
package unnamed;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ExpressionEvaluator {
    private static final Pattern WHOLE = Pattern.compile("−?[0-9.]+([+−×÷][0-9.]+)*");
    private static final Pattern TOKEN = Pattern.compile("([+−×÷]?)([0-9.]+)");

    public static String evaluate(String expression) {
        if(!WHOLE.matcher(expression).matches()) {
            throw new IllegalArgumentException("Malformed expression");
        }
        BigDecimal sum = BigDecimal.ZERO;
        BigDecimal term = BigDecimal.ZERO;
        Matcher m = TOKEN.matcher(expression);
        while(m.find()) {
            BigDecimal n = new BigDecimal(m.group(2));
            switch(m.group(1)) {
                case "×": term = term.multiply(n); break;
                case "÷": term = term.divide(n, MathContext.DECIMAL64); break;
                case "−": sum = sum.add(term); term = n.negate(); break;
                default: sum = sum.add(term); term = n; break;
            }
        }
        return sum.add(term).round(MathContext.DECIMAL64).stripTrailingZeros().toPlainString()
            .replace('-', '−');
    }
}
