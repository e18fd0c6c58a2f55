package com.lorvino.jumpjump;

import android.graphics.Color;

/**
 * Color themes. Palettes are derived from the base palette
 * (Block.BASE_COLORS) by per-theme hue/saturation transforms.
 */
final class Theme {
    private Theme() { }

    static final int DEFAULT = 0;

    /**
     * HUE, SAT, SKY and GLOW are indexed by theme and need one entry per name. starFactor's table
     * must match as well.
     */
    static final String[] NAMES = {
            "星空", "清晨", "黄昏", "薄荷", "樱粉", "赛博", "深海", "雪原"
    };

    /** Per-theme hue shift (degrees) and saturation multiplier. */
    private static final float[] HUE = {  0f, -16f,  8f,  36f, -40f,  72f,   6f, -48f };
    private static final float[] SAT = { 1f,  1.05f, 1.05f, 0.95f, 1.00f, 1.15f, 0.95f, 0.80f };
    static final int[][] SKY = {
            {0xFF101A36, 0xFF1A2248, 0xFF2B1D4A, 0xFF080A15}, // 星空
            {0xFF243B6B, 0xFF6E7FB8, 0xFFE6A98A, 0xFF1A1F3A}, // 清晨
            {0xFF2A1B3D, 0xFF7A3E5E, 0xFFD97B57, 0xFF1A1024}, // 黄昏
            {0xFF0E2B2F, 0xFF14504F, 0xFF2E8F7D, 0xFF07181C}, // 薄荷
            {0xFF2A1533, 0xFF5B2A55, 0xFFB65C85, 0xFF150A1C}, // 樱粉
            {0xFF070B1E, 0xFF141A4A, 0xFF3A1A66, 0xFF050510}, // 赛博
            {0xFF061A2E, 0xFF0B3550, 0xFF0E5A6B, 0xFF030D18}, // 深海
            {0xFF2A3550, 0xFF5B6F92, 0xFFA9BDD6, 0xFF101826}, // 雪原
    };
    /** Per-theme glow color (ARGB). */
    static final int[] GLOW = {
            0x3A6FDCC0, 0x3AFFC9A0, 0x3AFF8A5C, 0x3A5BFFD0,
            0x3AFF9CC4, 0x3A5CE1FF, 0x3A3FB7FF, 0x3AB9D8FF,
    };

    static int[] palette(int theme) {
        // Any theme number wraps into range, so 9 maps to theme 1.
        int t = Math.abs(theme) % NAMES.length;
        int[] base = Block.BASE_COLORS;
        int[] out = new int[base.length];
        float[] hsv = new float[3];
        for (int i = 0; i < base.length; i++) {
            Color.colorToHSV(base[i], hsv);
            // Adding 360 before the modulo keeps negative shifts in range: hue 10 shifted by −16
            // gives 354.
            hsv[0] = (hsv[0] + HUE[t] + 360f) % 360f;
            // Saturation is capped at 1, the top of the HSV range.
            hsv[1] = Math.min(1f, hsv[1] * SAT[t]);
            out[i] = Color.HSVToColor(hsv);
        }
        return out;
    }

    static String name(int theme) {
        return NAMES[Math.abs(theme) % NAMES.length];
    }

    /** Per-theme star emphasis multiplier. */
    static float starFactor(int theme) {
        float[] f = {1.0f, 0.35f, 0.70f, 0.55f, 0.60f, 0.95f, 0.80f, 0.50f};
        return f[Math.abs(theme) % NAMES.length];
    }
}
