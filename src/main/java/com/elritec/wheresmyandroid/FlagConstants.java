/*
 * Holds shared default values, mostly Boolean, and many of them are chained aliases of flagTrue or
 * flagFalse. Following each chain, flagAliasA, B, C, E, J, K, N, O, P, Q, R, U, X and Y resolve to
 * true. D, F, G, H, L, S, T, V, W, Z, AB, BC, CD, DE, EG, GI, I, JK and flagResolved resolve to
 * false. These static fields are not compile-time constants, so they are set in textual order, and
 * each one may name only fields declared above it.
 */
package com.elritec.wheresmyandroid;

public class FlagConstants {
    public static final Boolean flagTrue = true;
    public static final Boolean flagAliasA = flagTrue;
    public static final Boolean flagAliasB = flagAliasA;
    public static final Boolean flagFalse = false;
    public static final Boolean flagAliasC = flagAliasB;
    public static final Boolean flagAliasD = flagFalse;
    public static final Boolean flagAliasF = flagAliasD;
    public static final Boolean flagAliasG = flagAliasF;
    public static final String nullStringOne = null;
    public static final Boolean flagAliasE = flagAliasC;
    public static final Boolean flagAliasJ = flagAliasE;
    public static final Boolean flagAliasH = flagAliasG;
    public static final String nullStringTwo = null;
    public static final Boolean flagAliasK = flagAliasJ;
    public static final Boolean flagAliasN = flagAliasK;
    public static final Boolean flagAliasO = flagAliasN;
    public static final Boolean flagAliasP = flagAliasO;
    public static final Boolean flagAliasQ = flagAliasP;
    public static final Boolean flagAliasL = flagAliasH;
    public static final Boolean flagAliasS = flagAliasL;
    public static final Boolean flagAliasR = flagAliasQ;
    public static final Boolean flagAliasT = flagAliasS;
    public static final Boolean flagAliasV = flagAliasT;
    public static final Boolean flagAliasU = flagAliasR;
    public static final Boolean flagAliasX = flagAliasU;
    public static final Boolean flagAliasW = flagAliasV;
    public static final Boolean flagAliasZ = flagAliasW;
    public static final Boolean flagAliasAB = flagAliasZ;
    public static final Boolean flagAliasBC = flagAliasAB;
    public static final Boolean flagAliasCD = flagAliasBC;
    public static final Boolean flagAliasDE = flagAliasCD;
    /**
     * zeroLong and the two null strings sit between the Boolean chains but feed none of them.
     */
    public static final Long zeroLong = 0L;
    public static final Boolean flagAliasEG = flagAliasDE;
    public static final Boolean flagAliasY = flagAliasX;
    public static final Boolean flagAliasGI = flagAliasEG;
    public static final Boolean flagAliasI = flagAliasGI;
    public static final Boolean flagAliasJK = flagAliasI;
    /**
     * This is the end of the false chain from D to JK, so flagResolved is false, and so is every
     * name set from it below.
     */
    public static final Boolean flagResolved = flagAliasJK;

    // Other names the code uses for the defaults above, and the defaults no alias gives.
    public static final Boolean FLAG_RESOLVED = flagResolved;
    public static final Boolean DEBUG_RESOLVED = flagResolved;
    public static final Boolean ENABLE_DEBUG_DEFAULT = flagResolved;
    public static final Boolean FLAG_DEFAULT_ENABLE_DEBUG = flagResolved;
    public static final Boolean enableDebug = flagResolved;
    public static final Boolean enableDebugDefault = flagResolved;
    /**
     * Through flagAliasB these two message-system defaults are true. MessagePoller uses
     * DEFAULT_MESSAGE_SYSTEM_ENABLED when the preference is absent.
     */
    public static final Boolean DEFAULT_MESSAGE_SYSTEM_ENABLED = flagAliasB;
    public static final Boolean messageSystemEnableDefault = flagAliasB;
    /**
     * flagAliasH lies on the false chain (D, F, G, H), so the call default is false.
     */
    public static final Boolean enableCallDefault = flagAliasH;
    /**
     * flagAliasDE is also on the false chain, which gives false.
     */
    public static final Boolean FLAG_DEFAULT_ENABLE_PASSCODE = flagAliasDE;
    /**
     * From here the defaults point at flagFalse or flagTrue directly, and some are renamed once
     * more, so each renamed pair shares one value.
     */
    public static final Boolean lowBatteryAlertDefault = flagFalse;
    public static final Boolean DEFAULT_LOW_BATT_ALERT_ENABLED = lowBatteryAlertDefault;
    public static final Boolean passiveEnabledDefault = flagFalse;
    public static final Boolean DEFAULT_PASSIVE_ENABLED = passiveEnabledDefault;
    public static final Boolean defaultPassiveEnable = passiveEnabledDefault;
    public static final Boolean SIM_CARD_ENABLED_DEFAULT = flagFalse;
    public static final Boolean DEFAULT_SIM_CARD_SIM_ENABLED = SIM_CARD_ENABLED_DEFAULT;
    public static final Boolean allowDebug = flagFalse;
    public static final Boolean stealthModeDefault = flagFalse;
    /**
     * updatePushEnableDefault and defaultResetVolume are the only defaults from here down that are
     * true.
     */
    public static final Boolean updatePushEnableDefault = flagTrue;
    public static final Boolean firstTimeMessageDefault = flagFalse;
    public static final Boolean defaultRemoteLock = flagFalse;
    public static final Boolean defaultRemoteLockCommander = flagFalse;
    public static final Boolean defaultResetVolume = flagTrue;
}
