/*
 * Defines four difficulty levels as integer ids and maps each id to a Preset of tuning numbers.
 * These cover charging, jump distance, block spacing and size, landing judgement, special block
 * chances and moving block motion. The ids double as indexes into NAMES, DESCRIPTIONS and PRESETS,
 * so the three arrays must keep the same order. get falls back to COMFORT for out-of-range ids,
 * and a Preset derives its reach and spacing from its own fields.
 */
package com.lorvino.jumpjump;

final class Difficulty {
    static final int EASY = 0;
    static final int COMFORT = 1;
    static final int HARD = 2;
    static final int HELL = 3;
    /**
     * get uses this for any id outside 0..3.
     */
    static final int DEFAULT = COMFORT;

    static final String[] NAMES = {"简单", "舒适", "困难", "地狱"};
    static final String[] DESCRIPTIONS = {
            "方块更宽、间距更短，节奏舒缓，移动方块基本不出现",
            "接近 1.4 的经典手感，间距适中，容错充足",
            "间距拉长、判定收紧，节奏更快，移动方块增多",
            "极限间距与高速移动，特殊形状密集，仅供挑战"
    };

    /**
     * Arguments are positional: the 17 floats follow constructor order from chargeSeconds to
     * movingSpeed, so adding a field means updating every row in step.
     */
    private static final Preset[] PRESETS = {
            new Preset("简单", DESCRIPTIONS[EASY],
                    1.60f, 55f, 420f, 0.55f, 0.70f,
                    1.12f, 1.02f, 140f, 0.14f, 1.06f,
                    0.06f, 0.03f, 0.00f, 0.02f, 0.01f, 0f, 0f),
            new Preset("舒适", DESCRIPTIONS[COMFORT],
                    1.20f, 70f, 500f, 0.65f, 0.80f,
                    1.02f, 0.92f, 90f, 0.11f, 1.00f,
                    0.10f, 0.05f, 0.04f, 0.04f, 0.03f, 18f, 0.45f),
            new Preset("困难", DESCRIPTIONS[HARD],
                    0.90f, 80f, 540f, 0.75f, 0.90f,
                    0.94f, 0.82f, 55f, 0.08f, 0.96f,
                    0.11f, 0.06f, 0.10f, 0.08f, 0.06f, 24f, 0.65f),
            new Preset("地狱", DESCRIPTIONS[HELL],
                    0.60f, 90f, 600f, 0.85f, 1.00f,
                    0.86f, 0.70f, 35f, 0.06f, 0.93f,
                    0.12f, 0.07f, 0.16f, 0.10f, 0.09f, 34f, 0.90f)
    };

    private Difficulty() {}

    /**
     * get(-1) and get(7) both return the COMFORT preset, so get never returns null.
     */
    static Preset get(int id) {
        if (id < 0 || id >= PRESETS.length) {
            id = DEFAULT;
        }
        return PRESETS[id];
    }

    /**
     * Immutable bundle of one level's numbers; every field is final and set only by the
     * constructor.
     */
    static final class Preset {
        final String name;
        final String description;
        /** 满蓄力所需秒数 */
        final float chargeSeconds;
        /** 最小跳跃距离（蓄力 0） */
        final float baseJump;
        /** 蓄力额外距离（蓄力 1） */
        final float maxJump;
        /** 方块间距 = maxReach × lerp(min, max, t)，t 为进度 0~1 */
        final float gapMinRatio;
        /**
         * Upper end of the ratio range: gapFor moves from gapMinRatio at t = 0 to this value at t
         * = 1.
         */
        final float gapMaxRatio;
        /** 方块尺寸的起止倍率 */
        final float widthStart;
        final float widthEnd;
        /** 方块尺寸变化所需的跳数 */
        final float growthJumps;
        /** 完美着陆判定比例 */
        final float perfectRatio;
        final float landingTolerance;
        final float goldChance;
        final float bonusChance;
        final float movingChance;
        final float prismChance;
        final float pyramidChance;
        /** 移动方块摆幅 */
        final float movingAmplitude;
        /** 移动方块摆动速度 */
        final float movingSpeed;

        Preset(String name, String description, float chargeSeconds, float baseJump, float maxJump,
               float gapMinRatio, float gapMaxRatio, float widthStart, float widthEnd, float growthJumps,
               float perfectRatio, float landingTolerance, float goldChance, float bonusChance,
               float movingChance, float prismChance, float pyramidChance,
               float movingAmplitude, float movingSpeed) {
            this.name = name;
            this.description = description;
            this.chargeSeconds = chargeSeconds;
            this.baseJump = baseJump;
            this.maxJump = maxJump;
            this.gapMinRatio = gapMinRatio;
            this.gapMaxRatio = gapMaxRatio;
            this.widthStart = widthStart;
            this.widthEnd = widthEnd;
            this.growthJumps = growthJumps;
            this.perfectRatio = perfectRatio;
            this.landingTolerance = landingTolerance;
            this.goldChance = goldChance;
            this.bonusChance = bonusChance;
            this.movingChance = movingChance;
            this.prismChance = prismChance;
            this.pyramidChance = pyramidChance;
            this.movingAmplitude = movingAmplitude;
            this.movingSpeed = movingSpeed;
        }

        /**
         * Farthest jump is the zero-charge distance plus the full-charge extra, e.g. 70 + 500 =
         * 570 on COMFORT.
         */
        float maxReach() {
            return baseJump + maxJump;
        }

        /**
         * Linear in t with no clamping. On COMFORT, t = 0 gives 570 × 0.65 = 370.5 and t = 1 gives
         * 570 × 0.80 = 456; any t outside 0..1 extrapolates.
         */
        float gapFor(float t) {
            float ratio = gapMinRatio + (gapMaxRatio - gapMinRatio) * t;
            return maxReach() * ratio;
        }
    }
}
