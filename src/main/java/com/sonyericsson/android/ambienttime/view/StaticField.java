package com.sonyericsson.android.ambienttime.view;

/**
 * Constants shared by the views.<br>
 */
public final class StaticField {

    /**
     * Orb palette (ARGB). A tap moves an orb to the next entry.
     */
    public static final int[] OBJECT_DEFAULT_COLORS = {
        0xFFFF4040, 0xFFFF9A20, 0xFFFFE040, 0xFF50E050,
        0xFF40E0E0, 0xFF4070FF, 0xFFA050FF, 0xFFFF50C0,
    };

    /**
     * First colour of each of the six orbs (ARGB).
     */
    public static final int[] OBJECT_FIRST_COLORS = {
        0xFFE00000, 0xFF00C000, 0xFF0000FF, 0xFFE0E000, 0xFFE000E0, 0xFF00E0E0,
    };

    private StaticField() {
    }
}
