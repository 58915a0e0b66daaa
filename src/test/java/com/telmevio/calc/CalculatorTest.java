/*
 * Drives the calculator's Evaluator, Localizer and ExpressionEditable with the app's resources
 * under Robolectric. Evaluator takes a localized string and reports three things through a
 * callback: the delocalized expression it evaluated, the localized result and an error string id.
 * evaluate copies these into fields, and each assertion reads them right after the call, which
 * works because the callback has already run by then. Localizer converts between display symbols
 * and the plain operators the evaluator uses. ExpressionEditable applies the typing rules as
 * characters are appended.
 */
package com.telmevio.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.elritec.wheresmyandroid.sideload.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {

    private Localizer localizer;
    /**
     * Slot 0 holds the expression as evaluated and slot 1 the localized result; every callback
     * overwrites both, so an assertion sees the latest evaluate.
     */
    private final String[] result = new String[2];
    /**
     * Here -1 means no error; otherwise the slot holds a string resource id such as
     * R.string.error_syntax.
     */
    private final int[] error = new int[1];

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        localizer = new Localizer(context);
    }

    private void evaluate(String localized) {
        new Evaluator(localizer).evaluate(localized, (expression, localizedResult, errorId) -> {
            result[0] = expression;
            result[1] = localizedResult;
            error[0] = errorId;
        });
    }

    @Test
    public void evaluatesAndLocalizesTheResult() {
        evaluate("3+4");
        assertEquals("7", result[1]);
        assertEquals(-1, error[0]);
        // The division symbol is delocalized to / and 10/4 gives 2.5, so the result is not
        // truncated to an integer.
        evaluate("10÷4");
        assertEquals("2.5", result[1]);
    }

    @Test
    public void dropsTrailingOperatorsBeforeEvaluating() {
        // Both trailing operators are dropped and × becomes * in the reported expression, so 3×4+−
        // is evaluated as 3*4, giving 12.
        evaluate("3×4+−");
        assertEquals("3*4", result[0]);
        assertEquals("12", result[1]);
        // Trimming 12+ leaves the bare number 12, which yields no result: the localized result
        // comes back null.
        evaluate("12+");
        assertEquals("12", result[0]);
        assertNull(result[1]);
    }

    @Test
    public void reportsSyntaxErrorsAndNaN() {
        // An unbalanced parenthesis gives a null result with the syntax error id, while 0÷0 gives
        // the NaN error id instead.
        evaluate("3+)");
        assertNull(result[1]);
        assertEquals(R.string.error_syntax, error[0]);
        evaluate("0÷0");
        assertEquals(R.string.error_nan, error[0]);
    }

    @Test
    public void localizerMapsBothWays() {
        // × and ÷ stand for * and /, the typographic minus stands for -, and ∞ for Infinity.
        // Function names, digits and parentheses pass through unchanged, and delocalize undoes
        // localize.
        assertEquals("sin(2)×3−1÷∞", localizer.localize("sin(2)*3-1/Infinity"));
        assertEquals("sin(2)*3-1/Infinity", localizer.delocalize("sin(2)×3−1÷∞"));
    }

    @Test
    public void expressionEditableFollowsTheTypingRules() {
        // With the third argument true and the text empty, a leading × is refused.
        ExpressionEditable text = new ExpressionEditable("", localizer, true);
        text.append("×");
        assertEquals("", text.toString());
        text.append("5");
        text.append("+");
        // An operator typed after another replaces it, so 5+ followed by × gives 5×.
        text.append("×");
        assertEquals("5×", text.toString());
        // A minus typed after × is kept as a sign, giving 5×−.
        text.append("−");
        assertEquals("5×−", text.toString());
        text.append("3");
        text.append(".");
        text.append("1");
        // A second point in the same number is ignored, so 3.1 stays as it is.
        text.append(".");
        assertEquals("5×−3.1", text.toString());

        // With the third argument false, the text behaves as a shown result. A digit starts a new
        // number, so 42 becomes 7, while an operator continues from 42.
        ExpressionEditable shownResult = new ExpressionEditable("42", localizer, false);
        shownResult.append("7");
        assertEquals("7", shownResult.toString());
        ExpressionEditable continued = new ExpressionEditable("42", localizer, false);
        continued.append("+");
        assertEquals("42+", continued.toString());
    }
}
