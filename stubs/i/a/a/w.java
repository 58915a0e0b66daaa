// Stand-in for the calculator's outside expression engine (kept under the obfuscated name that
// Evaluator calls): the evaluation is handed to javaluator's DoubleEvaluator.
package i.a.a;

import com.fathzer.soft.javaluator.DoubleEvaluator;

public class w {

    private final DoubleEvaluator evaluator = new DoubleEvaluator();

    public double g(String expression) throws x {
        try {
            return evaluator.evaluate(expression);
        } catch (IllegalArgumentException e) {
            throw new x(e.getMessage());
        }
    }
}
