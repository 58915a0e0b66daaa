package com.telmevio.calc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.menus.MainMenu;
import com.elritec.wheresmyandroid.sideload.R;

/**
 * The launcher entry while the app's icon is hidden (HideLauncher). It works as a calculator; the
 * saved passcode typed on its pad followed by "=" opens the app.
 */
public class Calculator extends Activity implements View.OnClickListener {

    private Localizer localizer;
    private Evaluator evaluator;
    private EditText formula;
    private TextView result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calculator);

        localizer = new Localizer(this);
        evaluator = new Evaluator(localizer);
        result = findViewById(R.id.calc_result);
        formula = findViewById(R.id.calc_formula);
        // Text set from here (a result, or nothing) counts as unedited, so a digit replaces it.
        formula.setEditableFactory(new Editable.Factory() {
            @Override
            public Editable newEditable(CharSequence source) {
                return new ExpressionEditable(source, localizer, false);
            }
        });
        formula.setText("");
        formula.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Preview of the result while typing; errors wait for "=".
                evaluator.evaluate(s, new Evaluator.ResultCallback() {
                    @Override
                    public void onResult(String expression, String localizedResult, int errorResourceId) {
                        result.setText(localizedResult == null ? "" : localizedResult);
                    }
                });
            }
        });
        setKeyListeners((ViewGroup) findViewById(R.id.calc_pad));
    }

    private void setKeyListeners(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                setKeyListeners((ViewGroup) child);
            } else {
                child.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.calc_eq) {
            onEquals();
        } else if (id == R.id.calc_del) {
            Editable text = formula.getText();
            if (text.length() > 0) {
                text.delete(text.length() - 1, text.length());
            }
        } else if (id == R.id.calc_clr) {
            formula.setText("");
        } else {
            // Function keys carry "(" as their tag.
            String key = ((Button) view).getText().toString();
            formula.append(view.getTag() == null ? key : key + view.getTag());
        }
    }

    private void onEquals() {
        String code = AppUtils.getPreferences(this).getString("saved_passcode", null);
        if (code != null && code.equals(localizer.delocalize(formula.getText().toString()))) {
            startActivity(new Intent(this, MainMenu.class));
            finish();
            return;
        }
        evaluator.evaluate(formula.getText(), new Evaluator.ResultCallback() {
            @Override
            public void onResult(String expression, String localizedResult, int errorResourceId) {
                if (errorResourceId != -1) {
                    result.setText(errorResourceId);
                } else if (localizedResult != null) {
                    formula.setText(localizedResult);
                }
            }
        });
    }
}
