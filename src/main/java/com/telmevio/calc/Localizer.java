/*
 * Maps between the plain ASCII expression form used for evaluation and the symbols shown to the
 * user. The constructor fills one map from the configured locale's decimal separator and zero
 * digit, plus the string resources for operators, function names and infinity. localize replaces
 * each key with its value, and delocalize replaces each value with its key.
 */
package com.telmevio.calc;

import android.content.Context;

import com.elritec.wheresmyandroid.sideload.R;

import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Localizer {

    private final Map<String, String> symbolMap = new HashMap<String, String>();

    @SuppressWarnings("deprecation")
    public Localizer(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
        char zero = symbols.getZeroDigit();
        symbolMap.put(".", String.valueOf(symbols.getDecimalSeparator()));
        for (int digit = 0; digit <= 9; ++digit) {
            // Digits are built from the locale's zero digit. With a zero of '0', for example, "7"
            // maps to '0'+7, which is '7'.
            symbolMap.put(Integer.toString(digit), String.valueOf((char) (zero + digit)));
        }
        symbolMap.put("/", context.getString(R.string.op_div));
        symbolMap.put("*", context.getString(R.string.op_mul));
        symbolMap.put("-", context.getString(R.string.op_sub));
        symbolMap.put("cos", context.getString(R.string.fun_cos));
        symbolMap.put("ln", context.getString(R.string.fun_ln));
        symbolMap.put("log", context.getString(R.string.fun_log));
        symbolMap.put("sin", context.getString(R.string.fun_sin));
        symbolMap.put("tan", context.getString(R.string.fun_tan));
        symbolMap.put("Infinity", context.getString(R.string.inf));
    }

    public String localize(String input) {
        String output = input;
        // Entries are applied in HashMap iteration order, each over the whole string, so each pass
        // sees the output of the earlier ones.
        for (Map.Entry<String, String> symbol : symbolMap.entrySet()) {
            output = output.replace(symbol.getKey(), symbol.getValue());
        }
        return output;
    }

    public String delocalize(String input) {
        String output = input;
        for (Map.Entry<String, String> symbol : symbolMap.entrySet()) {
            // Turns each value back into its key, in the same iteration order that localize uses.
            output = output.replace(symbol.getValue(), symbol.getKey());
        }
        return output;
    }
}
