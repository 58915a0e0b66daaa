package com.elritec.wheresmyandroid.menus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.Main;
import com.elritec.wheresmyandroid.sideload.R;
import com.telmevio.calc.Calculator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HideLauncherTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = AppUtils.getPreferences(app);

    private int state(Class<?> component) {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, component));
    }

    private static Button key(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = key(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void type(Calculator calculator, String keys) {
        for (String k : keys.split(" ")) {
            key(calculator.findViewById(R.id.calc_pad), k).performClick();
        }
    }

    @Test
    public void hidingSwapsTheLauncherEntryForTheCalculator() {
        MainMenu main = Robolectric.buildActivity(MainMenu.class).setup().get();
        main.findViewById(R.id.main_menu_advanced_view).performClick();
        AdvancedMenu advanced = Robolectric.buildActivity(AdvancedMenu.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        advanced.findViewById(R.id.advanced_menu_hide_icon_view).performClick();
        HideLauncher hide = Robolectric.buildActivity(HideLauncher.class,
                shadowOf(advanced).getNextStartedActivity()).setup().get();

        hide.findViewById(R.id.hide_launcher_view).performClick();
        assertFalse(prefs.getBoolean("hide_launcher_enabled", false));

        prefs.edit().putString("saved_passcode", "1234").commit();
        hide.findViewById(R.id.hide_launcher_view).performClick();
        assertTrue(prefs.getBoolean("hide_launcher_enabled", false));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(Main.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(Calculator.class));

        hide.findViewById(R.id.hide_launcher_view).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(Main.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(Calculator.class));
    }

    @Test
    public void calculatorComputesAndOpensTheAppOnTheCode() {
        prefs.edit().putString("saved_passcode", "1234").commit();
        Calculator calculator = Robolectric.buildActivity(Calculator.class).setup().get();
        TextView formula = calculator.findViewById(R.id.calc_formula);

        type(calculator, "7 " + app.getString(R.string.op_mul) + " 6 =");
        assertEquals("42", formula.getText().toString());
        type(calculator, "1 2 3 4 =");
        assertEquals(MainMenu.class.getName(), shadowOf(calculator).getNextStartedActivity().getComponent().getClassName());
        assertTrue(calculator.isFinishing());
    }
}
