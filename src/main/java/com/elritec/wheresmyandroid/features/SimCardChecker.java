package com.elritec.wheresmyandroid.features;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.DebugLog;
import com.elritec.wheresmyandroid.sideload.R;

import org.json.JSONObject;

/**
 * Compares the SIM card with the one saved in the SIM menu and e-mails the chosen address when it
 * changed.
 */
public class SimCardChecker {

    /**
     * Only the values that were saved are compared; with none saved there is nothing to check.
     */
    public static void checkSim(final Context context) {
        SharedPreferences settings = AppUtils.getPreferences(context);
        String savedSim = settings.getString("sim_card_sim_number", "");
        String savedPhone = settings.getString("sim_card_phone_number", "");
        String address = settings.getString("sim_card_send_to_adress", null);

        if (savedSim.isEmpty() && savedPhone.isEmpty()) {
            DebugLog.logWarning(context, "SimCardChecker", "No SIM data saved");
            return;
        }

        String sim = null;
        String phone = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            sim = telephonyManager.getSimSerialNumber();
            phone = telephonyManager.getLine1Number();
        } catch (Exception e) {
            DebugLog.logError(context, "SimCardChecker", "Unable to read the SIM card", e);
            return;
        }
        sim = (sim == null) ? "" : sim;
        phone = (phone == null) ? "" : phone;

        if ((savedSim.isEmpty() || savedSim.equals(sim)) && (savedPhone.isEmpty() || savedPhone.equals(phone))) {
            return;
        }

        // sendEmail turns "Commander_Email" into the account's address and sends in the background.
        String message = context.getString(R.string.sim_changed_message, sim, phone);
        AppUtils.sendEmail(context, address, context.getString(R.string.sim_changed_subject), message, message, true);
    }

    /**
     * Auto-theft condition "SIM change": compares the SIM with the one the conditions screen saved
     * (autoTheftConditionSimPhoneData, without the values it could not read) and fires the SIM
     * trigger when it changed.
     */
    public static void checkTheftSim(Context context) {
        try {
            JSONObject saved = new JSONObject(AppUtils.getPreferences(context).getString("autoTheftConditionSimPhoneData", "{}"));
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if ((saved.has("sim") && !saved.getString("sim").equals(telephonyManager.getSimSerialNumber()))
                    || (saved.has("phone") && !saved.getString("phone").equals(telephonyManager.getLine1Number()))) {
                AppUtils.triggerAction(context, "TRIGGER_SIM");
            }
        } catch (Exception e) {
            DebugLog.logError(context, "SimCardChecker", "Unable to check the SIM card", e);
        }
    }
}
