/*
 * Editable text for the calculator display that filters single-character appends so the expression
 * stays well formed. Edits anywhere but the end pass through unchanged and mark the text as
 * edited. An appended character is delocalized and checked against the delocalized text, then
 * localized again before insertion. The edited flag makes the first non-empty append to untouched
 * text replace that text entirely.
 */
package com.telmevio.calc;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;

public class ExpressionEditable extends SpannableStringBuilder {

    private final Localizer localizer;

    private boolean edited;

    public ExpressionEditable(CharSequence text, Localizer localizer, boolean edited) {
        super(text);
        this.localizer = localizer;
        this.edited = edited;
    }

    @Override
    public SpannableStringBuilder replace(int start, int end, CharSequence tb, int tbstart, int tbend) {
        if (start != length() || end != length()) {
            edited = true;
            return super.replace(start, end, tb, tbstart, tbend);
        }
        String tbString = localizer.delocalize(tb.subSequence(tbstart, tbend).toString());
        if (tbString.length() == 1) {
            String expression = localizer.delocalize(this.toString());
            switch (tbString.charAt(0)) {
                case '+':
                case '*':
                case '/':
                    // An operator other than minus is dropped when the text is empty.
                    if (start == 0) {
                        tbString = "";
                        break;
                    }
                    // Moves start back over any trailing operators so the new one replaces them.
                    // For example, "5*-" followed by "+" moves start from 3 to 1 and gives "5+".
                    while (start > 0 && "+-*/".indexOf(expression.charAt(start - 1)) != -1) {
                        --start;
                    }
                    // fall through...
                case '-':
                    // A minus replaces one preceding plus or minus but may follow * or /. For
                    // example, "5*" followed by "-" keeps start at 2 and gives "5*-".
                    if (start > 0 && "+-".indexOf(expression.charAt(start - 1)) != -1) {
                        --start;
                    }
                    edited = true;
                    break;
                case '.':
                    int dot = expression.lastIndexOf('.');
                    // Drops a second dot in the same number, which is the case when only digits
                    // follow the last dot. For example, "1.5" followed by "." stays "1.5".
                    if (dot != -1 && TextUtils.isDigitsOnly(expression.substring(dot + 1, start))) {
                        tbString = "";
                    }
                    break;
            }
        }
        // The first non-empty append to unedited text replaces the whole text, which starts a new
        // expression.
        if (!edited && tbString.length() > 0) {
            start = 0;
            edited = true;
        }
        tb = localizer.localize(tbString);
        return super.replace(start, end, tb, 0, tb.length());
    }
}
