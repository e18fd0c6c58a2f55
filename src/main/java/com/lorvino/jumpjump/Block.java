/*
 * Models one isometric platform block and draws it on an Android Canvas around its own (x, y)
 * point. setType picks a shape and a top color, and setSize then rebuilds every path, derived side
 * color and cached gradient from the current size, shape and palette. draw translates to the
 * block, applies a short pop-in scale based on born, paints the contact shadow and the body for
 * the shape, then adds the decoration for the type. All the drawing helpers share one Paint, one
 * RectF and one scratch Path, so each helper sets its own style and shader and puts back fill
 * style with no shader. update only moves disc-shaped blocks, sliding x along a sine wave around
 * baseX.
 */
package com.lorvino.jumpjump;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * 跳跳岛的基础方块。
 * 所有方块都用纯色/渐变俯视多面体绘制，保证视觉干净好认：顶面、左侧面、右侧面
 * 拥有不同明度，再用高光和描边强化厚度。
 */
final class Block {
    /**
     * Type codes read by setType and drawSpecial; any value that is not one of the five special
     * codes falls back to a cube with a palette color.
     */
    static final int TYPE_NORMAL = 0;
    static final int TYPE_GOLD = 1;
    static final int TYPE_BONUS = 2;
    static final int TYPE_MOVING = 3;
    static final int TYPE_PRISM = 4;
    static final int TYPE_PYRAMID = 5;

    /**
     * Shape codes set only by setType; setSize, bottomY, topRadius and draw all branch on them.
     */
    static final int SHAPE_CUBE = 0;
    static final int SHAPE_CYLINDER = 1;
    static final int SHAPE_SPHERE = 2;
    static final int SHAPE_DISC = 3;
    static final int SHAPE_PRISM = 4;
    static final int SHAPE_PYRAMID = 5;

    /** 默认配色 */
    static final int[] BASE_COLORS = new int[]{
            0xFFFF9E86,
            0xFF6FDCC0,
            0xFF83B9FF,
            0xFFB49BFF,
            0xFFFFC76B,
            0xFFFF9CC4,
            0xFF6FD6D0,
    };
    /** 当前生效配色 */
    static int[] COLORS = BASE_COLORS;

    /** 换皮：切换生成新方块与刷新已有方块的配色 */
    static void setPalette(int[] palette) {
        // A null or empty palette falls back to the defaults, which keeps the later modulo from
        // dividing by a zero length.
        COLORS = palette == null || palette.length == 0 ? BASE_COLORS : palette;
    }

    /**
     * Canvas position of the center of the top face; draw translates here, so all paths are built
     * around the origin.
     */
    float x;
    float y;
    float size;
    int type = TYPE_NORMAL;
    int colorIndex;
    /**
     * Creation time, on the same clock as draw's time argument, used by spawnScale.
     */
    float born;

    int shape = SHAPE_CUBE;
    /**
     * Taken from COLORS only for cubes; every other shape gets a fixed color from setType.
     */
    private int topColor;
    private int leftColor;
    private int rightColor;
    /**
     * Random offset of up to about 2π radians, added to the sine in both update and drawSpecial so
     * that blocks do not move or pulse in step.
     */
    float movePhase = (float) (Math.random() * 6.2832f);
    private float motionAmplitude = 20f;
    private float motionSpeed = 0.55f;
    /**
     * Center of the disc's swing, captured from x in the constructor and again in setType.
     */
    float baseX;

    private final Path topPath = new Path();
    private final Path leftPath = new Path();
    private final Path rightPath = new Path();
    /**
     * Scratch path overwritten by drawPrism, drawPyramid and drawSpark on every call.
     */
    private final Path shapePath = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    /**
     * hw and hh are half the width and half the height of the top face (a 2:1 isometric diamond),
     * and sh is the side height; all three are derived in setSize.
     */
    private float hw;
    private float hh;
    private float sh;

    /**
     * Built in setSize; the left and right shaders are only used by drawCube.
     */
    private LinearGradient topShader;
    private LinearGradient leftShader;
    private LinearGradient rightShader;
    private RadialGradient shadowShader;

    /** 按当前配色重新生成路径与渐变 */
    void refresh() {
        // Rebuilds with the unchanged size so a cube picks up a palette swapped in by setPalette.
        setSize(size);
    }

    /**
     * The shape is still a cube here, so setSize gives a palette color; a later setType rebuilds
     * everything for the new shape.
     */
    Block(float x, float y, float size, int colorIndex, float born) {
        this.x = x;
        this.y = y;
        this.colorIndex = colorIndex;
        this.born = born;
        baseX = x;
        setSize(size);
    }

    /**
     * Each special type forces a fixed shape and top color, and setSize then rebuilds the paths
     * and the shadow position for that shape.
     */
    void setType(int type) {
        this.type = type;
        if (type == TYPE_GOLD) {
            shape = SHAPE_CYLINDER;
            topColor = 0xFFFFC94A;
        } else if (type == TYPE_BONUS) {
            shape = SHAPE_SPHERE;
            topColor = 0xFF7CFFC4;
        } else if (type == TYPE_MOVING) {
            shape = SHAPE_DISC;
            topColor = 0xFFBE9CFF;
        } else if (type == TYPE_PRISM) {
            shape = SHAPE_PRISM;
            topColor = 0xFF8FD8FF;
        } else if (type == TYPE_PYRAMID) {
            shape = SHAPE_PYRAMID;
            topColor = 0xFFFFB07A;
        } else {
            shape = SHAPE_CUBE;
            topColor = COLORS[Math.abs(colorIndex) % COLORS.length];
        }
        // Re-centering on the current x means that calling this on a moving disc shifts the center
        // of its swing to wherever the disc is at that moment.
        baseX = x;
        setSize(size);
    }

    void setMotion(float amplitude, float speed) {
        // Negative inputs are clamped to 0, and an amplitude of 0 makes update a no-op.
        motionAmplitude = Math.max(0f, amplitude);
        motionSpeed = Math.max(0f, speed);
    }

    /**
     * Takes an absolute time, not a delta. With amplitude 20 and speed 0.55, when seconds·0.55 +
     * movePhase equals π/2, x becomes baseX + 20.
     */
    void update(float seconds) {
        if (shape != SHAPE_DISC || motionAmplitude <= 0f) {
            return;
        }
        x = baseX + (float) Math.sin(seconds * motionSpeed + movePhase) * motionAmplitude;
    }

    /**
     * For size 100, hw = 50, hh = 25 and sh = 53. The derived colors and shaders depend on
     * topColor, so this must run after any change to shape or color.
     */
    void setSize(float size) {
        this.size = size;
        hw = size * 0.5f;
        hh = size * 0.25f;
        sh = size * 0.53f;
        if (shape == SHAPE_CUBE) {
            topColor = COLORS[Math.abs(colorIndex) % COLORS.length];
        }
        // The left face is darkened more (value ×0.52) than the right (×0.74), so the right face
        // reads as lit.
        leftColor = shade(topColor, 0.52f, 1.06f);
        rightColor = shade(topColor, 0.74f, 1.02f);

        topPath.reset();
        // Diamond vertices at (0,-hh), (hw,0), (0,hh) and (-hw,0).
        if (shape == SHAPE_CUBE) {
            topPath.moveTo(0, -hh);
            topPath.lineTo(hw, 0);
            topPath.lineTo(0, hh);
            topPath.lineTo(-hw, 0);
            topPath.close();
        } else if (shape == SHAPE_CYLINDER || shape == SHAPE_DISC) {
            oval.set(-hw, -hh, hw, hh);
            topPath.addOval(oval, Path.Direction.CW);
        } else if (shape == SHAPE_SPHERE) {
            // The sphere's top outline is a smaller oval, at 55% of the cube's top extent.
            oval.set(-hw * 0.55f, -hh * 0.55f, hw * 0.55f, hh * 0.55f);
            topPath.addOval(oval, Path.Direction.CW);
        } else if (shape == SHAPE_PRISM) {
            // 六边形顶面
            for (int i = 0; i < 6; i++) {
                // Vertices every 60°, with y scaled by hh so the hexagon is flattened. For size
                // 100, vertex 1 is at about (25, 21.65).
                double a = Math.toRadians(60 * i);
                float px = (float) Math.cos(a) * hw;
                float py = (float) Math.sin(a) * hh;
                if (i == 0) {
                    topPath.moveTo(px, py);
                } else {
                    topPath.lineTo(px, py);
                }
            }
            topPath.close();
        } else { // SHAPE_PYRAMID：菱形顶（顶点）
            // Reached by any shape not matched above, which in practice is the pyramid. Its top is
            // a small diamond at 38% of the width and 42% of the height.
            topPath.moveTo(0, -hh * 0.42f);
            topPath.lineTo(hw * 0.38f, 0);
            topPath.lineTo(0, hh * 0.42f);
            topPath.lineTo(-hw * 0.38f, 0);
            topPath.close();
        }

        // The side paths are built for every shape, but only drawCube paints them.
        leftPath.reset();
        leftPath.moveTo(-hw, 0);
        leftPath.lineTo(0, hh);
        leftPath.lineTo(0, hh + sh);
        leftPath.lineTo(-hw, sh);
        leftPath.close();

        rightPath.reset();
        rightPath.moveTo(0, hh);
        rightPath.lineTo(hw, 0);
        rightPath.lineTo(hw, sh);
        rightPath.lineTo(0, hh + sh);
        rightPath.close();

        // A diagonal gradient from upper left to lower right, going from brighter and less
        // saturated to near the base color.
        topShader = new LinearGradient(
                -hw * 0.55f,
                -hh,
                hw * 0.35f,
                hh,
                new int[]{shade(topColor, 1.12f, 0.90f), shade(topColor, 0.97f, 1.00f)},
                null,
                Shader.TileMode.CLAMP);
        leftShader = new LinearGradient(
                -hw,
                0,
                hw * 0.20f,
                sh,
                new int[]{shade(leftColor, 1.00f, 1.00f), shade(leftColor, 0.72f, 1.04f)},
                null,
                Shader.TileMode.CLAMP);
        rightShader = new LinearGradient(
                0,
                0,
                hw,
                sh,
                new int[]{shade(rightColor, 1.04f, 0.98f), shade(rightColor, 0.76f, 1.02f)},
                null,
                Shader.TileMode.CLAMP);
        // Centered a little below bottomY, so it moves with the shape. This is why setType must
        // end by calling setSize.
        shadowShader = new RadialGradient(
                0,
                bottomY() + hh * 0.35f,
                hw * 1.35f,
                new int[]{0x4A000000, 0x1E000000, 0x00000000},
                new float[]{0f, 0.55f, 1f},
                Shader.TileMode.CLAMP);
    }

    /**
     * How far below the top center each shape visually ends; cubes, cylinders and prisms use the
     * side height sh.
     */
    private float bottomY() {
        if (shape == SHAPE_SPHERE) {
            return size * 0.80f;
        }
        if (shape == SHAPE_PYRAMID) {
            return size * 0.58f;
        }
        if (shape == SHAPE_DISC) {
            return size * 0.12f;
        }
        return sh;
    }

    /**
     * Scales saturation and brightness in HSV and caps both at 1. For example, a brightness of
     * 0.95 times 1.12 becomes 1.0, not 1.064. Hue and the source alpha are not carried into the
     * result.
     */
    private static int shade(int color, float value, float saturation) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[1] = Math.min(1f, hsv[1] * saturation);
        hsv[2] = Math.min(1f, hsv[2] * value);
        return Color.HSVToColor(hsv);
    }

    /**
     * For cubes, the result is at least 1 exactly when (cx, cy) lies inside the top diamond:
     * |cx|/hw + |cy|/hh ≤ 1. For example, with size 100, (20, 5) gives 100/60 ≈ 1.67. At (0,0) the
     * float division gives positive infinity. Other shapes return a fixed radius proportional to
     * size and ignore cx and cy.
     */
    float topRadius(float cx, float cy) {
        if (shape == SHAPE_CUBE) {
            return size / (Math.abs(cx) * 2f + Math.abs(cy) * 4f);
        }
        if (shape == SHAPE_SPHERE) {
            return size * 0.40f;
        }
        if (shape == SHAPE_PYRAMID) {
            return size * 0.30f;
        }
        if (shape == SHAPE_PRISM) {
            return size * 0.42f;
        }
        return size * 0.48f;
    }

    /**
     * A back-ease-out over 0.36 seconds, mapped to a scale from 0.7 to 1. At age 0, s = -1 and t =
     * 0, giving 0.7. At age 0.18, t ≈ 1.088, giving about 1.026, which overshoots before it
     * settles at 1.
     */
    private float spawnScale(float time) {
        float age = Math.max(0f, time - born);
        float duration = 0.36f;
        if (age >= duration) {
            return 1f;
        }
        float p = age / duration;
        float s = p - 1f;
        float t = 1f + 2.70158f * s * s * s + 1.70158f * s * s;
        return 0.7f + 0.3f * t;
    }

    void draw(Canvas canvas, float time) {
        float scale = spawnScale(time);

        // save and restore keep the translate and scale local to this block.
        canvas.save();
        canvas.translate(x, y);
        if (scale != 1f) {
            // Scales about a point slightly below the top center, so the block grows outward from
            // its body.
            canvas.scale(scale, scale, 0f, sh * 0.4f);
        }

        drawContactShadow(canvas);
        if (shape == SHAPE_CYLINDER) {
            drawCylinder(canvas, sh, true);
        } else if (shape == SHAPE_DISC) {
            drawCylinder(canvas, size * 0.11f, false);
        } else if (shape == SHAPE_SPHERE) {
            drawSphere(canvas);
        } else if (shape == SHAPE_PRISM) {
            drawPrism(canvas);
        } else if (shape == SHAPE_PYRAMID) {
            drawPyramid(canvas);
        } else {
            drawCube(canvas);
        }

        if (type != TYPE_NORMAL) {
            drawSpecial(canvas, time);
        }
        // Leaves the shared paint on fill with no shader for the next block's shadow pass.
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);

        canvas.restore();
    }

    private void drawContactShadow(Canvas canvas) {
        // The faint solid oval draws first, and the gradient oval on top of it darkens the core.
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x14000000);
        float bottom = bottomY();
        oval.set(-hw * 1.6f, bottom - hh * 0.55f, hw * 1.6f, bottom + hh * 1.05f);
        canvas.drawOval(oval, paint);

        // A shader is modulated by the paint's alpha, so the faint oval's alpha must not carry on.
        paint.setAlpha(255);
        paint.setShader(shadowShader);
        oval.set(-hw * 1.32f, bottom - hh * 0.42f, hw * 1.32f, bottom + hh * 0.88f);
        canvas.drawOval(oval, paint);
        paint.setShader(null);
    }

    /**
     * The sides are drawn before the top so the top face covers their upper edges. The strokes
     * that follow add a soft rim, brighter upper-left edges, dimmer upper-right edges and a dark
     * base line.
     */
    private void drawCube(Canvas canvas) {
        paint.setShader(leftShader);
        canvas.drawPath(leftPath, paint);
        paint.setShader(rightShader);
        canvas.drawPath(rightPath, paint);

        paint.setShader(topShader);
        canvas.drawPath(topPath, paint);
        paint.setShader(null);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(9f);
        paint.setColor(0x12FFFFFF);
        canvas.drawPath(topPath, paint);
        paint.setStrokeWidth(2.4f);
        paint.setColor(0x1FFFFFFF);
        canvas.drawLine(0, -hh * 0.72f, -hw * 0.70f, 0, paint);
        canvas.drawLine(-hw * 0.70f, 0, 0, hh * 0.72f, paint);

        paint.setStrokeWidth(2.2f);
        paint.setColor(0x66FFFFFF);
        canvas.drawLine(0, -hh, -hw, 0, paint);
        canvas.drawLine(-hw, 0, 0, hh, paint);
        paint.setColor(0x22FFFFFF);
        canvas.drawLine(0, -hh, hw, 0, paint);
        canvas.drawLine(hw, 0, 0, hh, paint);

        paint.setStrokeWidth(1.8f);
        paint.setColor(0x33FFFFFF);
        canvas.drawLine(0, hh, 0, hh + sh, paint);
        paint.setStrokeWidth(2.0f);
        paint.setColor(0x26000000);
        canvas.drawLine(-hw, sh, 0, hh + sh, paint);
        canvas.drawLine(0, hh + sh, hw, sh, paint);
    }

    /**
     * Draws a side band from y 0 down to the given height, then a dark bottom oval, then the top
     * oval over it. The gradients are allocated on every call, not cached. Discs pass a height of
     * size·0.11 and tall=false.
     */
    private void drawCylinder(Canvas canvas, float height, boolean tall) {
        float left = -hw;
        float right = hw;
        float ovalH = hh * 1.05f;
        int side = shade(topColor, 0.82f, 1.05f);
        int sideDark = shade(topColor, 0.52f, 1.10f);

        LinearGradient sideShader = new LinearGradient(
                left,
                0,
                right,
                0,
                new int[]{shade(side, 0.70f, 1.02f), shade(side, 1.12f, 0.98f), shade(sideDark, 0.78f, 1.06f)},
                new float[]{0f, 0.42f, 1f},
                Shader.TileMode.CLAMP);
        paint.setShader(sideShader);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(left, 0, right, height, paint);
        paint.setShader(null);

        // The bottom oval is drawn after the rectangle so the lower edge looks curved; the top
        // oval then hides the rectangle's flat upper edge.
        paint.setColor(shade(sideDark, 0.66f, 1.08f));
        oval.set(left, height - ovalH, right, height + ovalH);
        canvas.drawOval(oval, paint);

        LinearGradient topShader = new LinearGradient(
                left * 0.7f,
                -ovalH,
                right * 0.6f,
                ovalH,
                new int[]{shade(topColor, 1.18f, 0.86f), shade(topColor, 0.96f, 1.00f)},
                null,
                Shader.TileMode.CLAMP);
        paint.setShader(topShader);
        oval.set(left, -ovalH, right, ovalH);
        canvas.drawOval(oval, paint);
        paint.setShader(null);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.2f);
        paint.setColor(0x70FFFFFF);
        canvas.drawOval(oval, paint);
        paint.setStrokeWidth(3f);
        paint.setColor(0x30FFFFFF);
        // The highlight lines sit at fixed pixel insets from the sides, so they do not scale with
        // size.
        canvas.drawLine(left + 3f, height * 0.2f, left + 3f, height * 0.8f, paint);
        paint.setColor(0x1CFFFFFF);
        canvas.drawLine(right - 5f, height * 0.16f, right - 5f, height * 0.86f, paint);

        // 薄圆盘在顶面多画一圈内环
        if (!tall) {
            paint.setStrokeWidth(2f);
            paint.setColor(0x44FFFFFF);
            oval.set(left * 0.72f, -ovalH * 0.55f, right * 0.72f, ovalH * 0.55f);
            canvas.drawOval(oval, paint);
        }
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * The circle is centered at (0, r), so its top touches the block origin and its bottom sits at
     * 0.88·size. The gradient center is offset up and to the left to act as the light spot.
     */
    private void drawSphere(Canvas canvas) {
        float r = size * 0.44f;
        RadialGradient shader = new RadialGradient(
                -r * 0.34f,
                r - r * 0.42f,
                r * 1.5f,
                new int[]{0xFFFFFFFF, shade(topColor, 1.08f, 0.80f), shade(topColor, 0.52f, 1.15f)},
                new float[]{0f, 0.42f, 1f},
                Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(0, r, r, paint);
        paint.setShader(null);

        paint.setColor(0x99FFFFFF);
        oval.set(-r * 0.52f, r - r * 0.62f, -r * 0.10f, r - r * 0.26f);
        canvas.drawOval(oval, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(0x3DFFFFFF);
        canvas.drawCircle(0, r, r - 1.5f, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /** 六棱柱：侧面逐边绘制，再盖上顶面 */
    private void drawPrism(Canvas canvas) {
        float height = sh;
        float[] xs = new float[6];
        float[] ys = new float[6];
        for (int i = 0; i < 6; i++) {
            double a = Math.toRadians(60 * i);
            xs[i] = (float) Math.cos(a) * hw;
            ys[i] = (float) Math.sin(a) * hh;
        }
        // 只画朝前的侧立面
        for (int i = 0; i < 6; i++) {
            int a = i;
            int b = (i + 1) % 6;
            // The sum is twice the y of the edge's midpoint, and canvas y grows downward. With
            // these vertices, edges 0, 1 and 2 (the lower half on screen) are drawn, and edges 3,
            // 4 and 5 fall below -0.1·hh and are skipped.
            float ySum = ys[a] + ys[b];
            if (ySum < -hh * 0.1f) {
                // 上半部分是背面，不画
                continue;
            }
            shapePath.reset();
            shapePath.moveTo(xs[a], ys[a]);
            shapePath.lineTo(xs[b], ys[b]);
            shapePath.lineTo(xs[b], ys[b] + height);
            shapePath.lineTo(xs[a], ys[a] + height);
            shapePath.close();
            float tone = i < 3 ? 0.62f : 0.80f;
            int color = shade(topColor, tone, 1.04f);
            paint.setShader(null);
            paint.setColor(color);
            canvas.drawPath(shapePath, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.2f);
            paint.setColor(0x22000000);
            canvas.drawPath(shapePath, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        // The stroke color just left a 0x22 alpha on the paint; without restoring it, the top
        // shader would be drawn nearly transparent.
        paint.setAlpha(255);
        paint.setShader(topShader);
        canvas.drawPath(topPath, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.2f);
        paint.setColor(0x66FFFFFF);
        canvas.drawPath(topPath, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /** 金字塔：四个立面各用一档明度，再盖上顶面 */
    private void drawPyramid(Canvas canvas) {
        // base equals the pyramid's bottomY. The back faces drop to base - hh and the front faces
        // to base + hh, forming the diamond footprint.
        float ex = hw * 0.38f; // 顶面半宽
        float ey = hh * 0.42f;
        float base = size * 0.58f; // 底面高度
        // 左后面
        paint.setShader(null);
        paint.setColor(shade(topColor, 0.66f, 1.04f));
        shapePath.reset();
        shapePath.moveTo(-ex, 0);
        shapePath.lineTo(0, ey);
        shapePath.lineTo(0, base - hh);
        shapePath.lineTo(-hw, base);
        shapePath.close();
        canvas.drawPath(shapePath, paint);
        // 右后面
        paint.setColor(shade(topColor, 0.72f, 1.02f));
        shapePath.reset();
        shapePath.moveTo(0, ey);
        shapePath.lineTo(ex, 0);
        shapePath.lineTo(hw, base);
        shapePath.lineTo(0, base - hh);
        shapePath.close();
        canvas.drawPath(shapePath, paint);
        // 左前面（最亮）
        paint.setColor(shade(topColor, 0.90f, 1.02f));
        shapePath.reset();
        shapePath.moveTo(-ex, 0);
        shapePath.lineTo(0, ey);
        shapePath.lineTo(0, base + hh);
        shapePath.lineTo(-hw, base);
        shapePath.close();
        canvas.drawPath(shapePath, paint);
        // 右前面（最暗）
        paint.setColor(shade(topColor, 0.58f, 1.06f));
        shapePath.reset();
        shapePath.moveTo(0, ey);
        shapePath.lineTo(ex, 0);
        shapePath.lineTo(hw, base);
        shapePath.lineTo(0, base + hh);
        shapePath.close();
        canvas.drawPath(shapePath, paint);

        paint.setShader(topShader);
        canvas.drawPath(topPath, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(0x66FFFFFF);
        canvas.drawPath(topPath, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    private void drawSpecial(Canvas canvas, float time) {
        // pulse runs between 0 and 1. In each branch below, setAlpha overrides the color's own
        // alpha; for gold, the outline's alpha swings from 90 to 160.
        float pulse = 0.5f + 0.5f * (float) Math.sin(time * 3.1f + movePhase);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4.5f);
        if (type == TYPE_GOLD) {
            paint.setColor(0x66FFD56E);
            paint.setAlpha(90 + (int) (pulse * 70));
            canvas.drawPath(topPath, paint);
            drawSpark(canvas, 0, -hh - 20f, 11f + pulse * 2f, 0xFFFFE29A);
            drawSpark(canvas, hw * 0.62f, -hh * 0.30f, 5f, 0xCCFFD56E);
        } else if (type == TYPE_BONUS) {
            paint.setColor(0x889CFFE0);
            paint.setAlpha(100 + (int) (pulse * 80));
            canvas.drawPath(topPath, paint);
            drawSpark(canvas, 0, size * 0.42f, 15f + pulse * 4f, 0xFFE7FFF6);
        } else if (type == TYPE_MOVING) {
            // The moving type gets no spark; instead its outline is followed by a double arrow
            // along the middle of the disc top.
            paint.setColor(0x99E6DBFF);
            paint.setAlpha(90 + (int) (pulse * 60));
            canvas.drawPath(topPath, paint);
            // 中线双向箭头：提示左右来回移动
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.2f);
            paint.setColor(0xCCEBE3FF);
            float my = hh * 0.15f;
            canvas.drawLine(-hw * 0.40f, my, hw * 0.40f, my, paint);
            canvas.drawLine(-hw * 0.40f, my, -hw * 0.40f + 10f, my - 7f, paint);
            canvas.drawLine(-hw * 0.40f, my, -hw * 0.40f + 10f, my + 7f, paint);
            canvas.drawLine(hw * 0.40f, my, hw * 0.40f - 10f, my - 7f, paint);
            canvas.drawLine(hw * 0.40f, my, hw * 0.40f - 10f, my + 7f, paint);
        } else if (type == TYPE_PRISM) {
            paint.setColor(0x668FD8FF);
            paint.setAlpha(80 + (int) (pulse * 60));
            canvas.drawPath(topPath, paint);
            drawSpark(canvas, 0, -hh - 16f, 8f + pulse * 2f, 0xFFD8F2FF);
        } else if (type == TYPE_PYRAMID) {
            paint.setColor(0x66FFB07A);
            paint.setAlpha(80 + (int) (pulse * 60));
            canvas.drawPath(topPath, paint);
            drawSpark(canvas, 0, -hh * 0.8f, 9f + pulse * 2f, 0xFFFFD7B8);
        }
        // Restores fill style and full alpha, since the pulsing alpha would otherwise carry into
        // later shader fills.
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
    }

    /**
     * An eight-point star: four long tips at distance size from (cx, cy) and four short corners at
     * 0.24·size. The parameter hides the size field, and the star reuses shapePath.
     */
    private void drawSpark(Canvas canvas, float cx, float cy, float size, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        shapePath.reset();
        shapePath.moveTo(cx, cy - size);
        shapePath.lineTo(cx + size * 0.24f, cy - size * 0.24f);
        shapePath.lineTo(cx + size, cy);
        shapePath.lineTo(cx + size * 0.24f, cy + size * 0.24f);
        shapePath.lineTo(cx, cy + size);
        shapePath.lineTo(cx - size * 0.24f, cy + size * 0.24f);
        shapePath.lineTo(cx - size, cy);
        shapePath.lineTo(cx - size * 0.24f, cy - size * 0.24f);
        shapePath.close();
        canvas.drawPath(shapePath, paint);
    }
}
