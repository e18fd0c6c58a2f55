/*
 * Groups mutable data holders for visual effects (particles, rings and floating text) plus the
 * three shape codes stored in Particle.type, which defaults to DOT.
 */
package com.lorvino.jumpjump;

final class Fx {
    static final int DOT = 0;
    static final int SPARK = 1;
    static final int SQUARE = 2;

    private Fx() {}

    static final class Particle {
        float x, y, vx, vy, life, max, size;
        int color;
        float gravity;
        int type = DOT;
        float rot, vr;
        float alpha = 1f;
        float drag;
    }

    static final class Ring {
        float x, y, r0, r1, life, max, width;
        int color;
    }

    static final class FloatText {
        float x, y, vy, life, max, size;
        String text = "";
        /**
         * Unlike text, sub has no default and starts as null.
         */
        String sub;
        int color;
    }
}
