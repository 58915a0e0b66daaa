/*
 * Evaluates an expression typed with localized symbols. It first converts the expression to plain
 * form and strips trailing operators. Empty input and plain numbers are passed back unchanged.
 * Anything else goes to the w engine, and the number it returns is formatted and localized again.
 * Every outcome reaches the ResultCallback, carrying either a localized result or an error string
 * resource id, where -1 means no error.
 */
package com.telmevio.calc;

import com.elritec.wheresmyandroid.sideload.R;

import i.a.a.a0;
import i.a.a.w;
import i.a.a.x;

/**
 * Evaluates delocalized expressions and reports the outcome through ResultCallback.
 */
public class Evaluator {

    private static final int PRECISION = 5;

    private final Localizer localizer;

    private final w engine = new w();

    public Evaluator(Localizer localizer) {
        this.localizer = localizer;
    }

    public void evaluate(CharSequence localizedExpression, ResultCallback callback) {
        evaluateString(localizedExpression.toString(), callback);
    }

    public void evaluateString(String localizedExpression, ResultCallback callback) {
        String expression = localizer.delocalize(localizedExpression);
        // Drops every trailing operator, so "12+-" becomes "12" before it is checked or evaluated.
        while (expression.length() > 0 && "+-/*".indexOf(expression.charAt(expression.length() - 1)) != -1) {
            expression = expression.substring(0, expression.length() - 1);
        }
        try {
            // An empty or already numeric expression is reported with a null result and no error.
            // The NumberFormatException that Double.valueOf throws for anything else just falls
            // through to the engine.
            if (expression.length() == 0 || Double.valueOf(expression) != null) {
                callback.onResult(expression, null, -1);
                return;
            }
        } catch (NumberFormatException ignored) {
        }
        try {
            double result = engine.g(expression);
            if (Double.isNaN(result)) {
                callback.onResult(expression, null, R.string.error_nan);
                return;
            }
            String localizedResult = localizer.localize(a0.b(result, 12, PRECISION));
            callback.onResult(expression, localizedResult, -1);
        } catch (x e) {
            // The engine's x exception is reported as a syntax error, with the delocalized
            // expression and no result.
            callback.onResult(expression, null, R.string.error_syntax);
        }
    }

    public interface ResultCallback {
        void onResult(String expression, String localizedResult, int errorResourceId);
    }
}
