/*
 * Holds a fixed, shared array of three integer resource ids.
 */
package com.elritec.wheresmyandroid;

public final class ResourceIds {
    public static final int[] resourceIds = { 2130903260, 2130903279, 2130903328 };
}
