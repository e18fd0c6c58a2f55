package com.lorvino.jumpjump;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Random;

/**
 * 跳跳岛的游戏画面：按住蓄力，松手沿对角线跳向下一个方块。
 * 世界坐标以 1080 宽为基准，方块的 (x, y) 是顶面中心；画面由帧回调驱动，不另开线程。
 */
final class GameView extends View implements Choreographer.FrameCallback {
    interface Listener {
        void onGameOver(int score);
    }

    static final float BASE_SIZE = 260f;
    private static final float WORLD_WIDTH = 1080f;
    private static final long JUMP_MS = 420L;
    private static final long FALL_MS = 700L;
    /** 各类方块的额外得分，与 block_* 文案一致，按 Block.TYPE_* 排列。 */
    static final int[] BONUS = {0, 5, 3, 2, 3, 4};
    /** 对角线方向 (±2, −1)/√5，与方块顶面的 2:1 菱形一致。 */
    private static final float DIAG_X = (float) (2 / Math.sqrt(5));
    private static final float DIAG_Y = (float) (-1 / Math.sqrt(5));

    final Difficulty.Preset preset;
    int theme;
    private final String photoPath;
    private final int best;
    Listener listener;
    private final Random random = new Random();
    final ArrayList<Block> blocks = new ArrayList<>();
    Block cur;
    Block next;
    float dirX;
    float dirY;
    float pieceX;
    float pieceY;
    private float offX;
    private float offY;
    private float lift;
    int score;
    int combo;
    int jumps;
    boolean over;
    Bitmap photo;

    private long pressAt = -1L;
    private float charge;
    private boolean jumping;
    private boolean falling;
    private long actionAt;
    private float fromX;
    private float fromY;
    private float toX;
    private float toY;
    private float camX;
    private float camY;
    private float time;
    private long lastFrame;
    private boolean running;
    private float perfectFlash;

    private final ArrayList<Fx.Particle> particles = new ArrayList<>();
    private final ArrayList<Fx.Ring> rings = new ArrayList<>();
    private final ArrayList<Fx.FloatText> texts = new ArrayList<>();
    private final float[] stars = new float[3 * 70];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    GameView(Context context, Difficulty.Preset preset, int theme, String photoPath, int best) {
        super(context);
        this.preset = preset;
        this.theme = theme;
        this.photoPath = photoPath;
        this.best = best;
        Block.setPalette(Theme.palette(theme));
        for (int i = 0; i < stars.length; i++) stars[i] = random.nextFloat();
        cur = new Block(0f, 0f, BASE_SIZE * preset.widthStart, random.nextInt(7), 0f);
        blocks.add(cur);
        spawnNext();
        camX = (cur.x + next.x) / 2f;
        camY = (cur.y + next.y) / 2f;
        pieceX = cur.x;
        pieceY = cur.y;
        text.setTextAlign(Paint.Align.CENTER);
        text.setFakeBoldText(true);
    }

    private void spawnNext() {
        float t = Math.min(1f, jumps / preset.growthJumps);
        float gap = preset.gapFor(t);
        dirX = random.nextBoolean() ? DIAG_X : -DIAG_X;
        dirY = DIAG_Y;
        float size = BASE_SIZE * (preset.widthStart + (preset.widthEnd - preset.widthStart) * t);
        next = new Block(cur.x + dirX * gap, cur.y + dirY * gap, size, random.nextInt(7), time);
        float roll = random.nextFloat();
        float[] chances = {preset.goldChance, preset.bonusChance, preset.movingChance,
                preset.prismChance, preset.pyramidChance};
        int[] types = {Block.TYPE_GOLD, Block.TYPE_BONUS, Block.TYPE_MOVING, Block.TYPE_PRISM, Block.TYPE_PYRAMID};
        for (int i = 0; i < chances.length; i++) {
            if (roll < chances[i]) {
                next.setType(types[i]);
                if (types[i] == Block.TYPE_MOVING) next.setMotion(preset.movingAmplitude, preset.movingSpeed);
                break;
            }
            roll -= chances[i];
        }
        blocks.add(next);
        if (blocks.size() > 8) blocks.remove(0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (photoPath == null || photo != null || w <= 0) return;
        photo = PhotoBackgrounds.decode(getContext(), photoPath, w);
        if (photo == null) {
            Toast.makeText(getContext(), R.string.image_read_failed, Toast.LENGTH_SHORT).show();
            theme = Theme.DEFAULT;
            Block.setPalette(Theme.palette(theme));
            for (Block b : blocks) b.refresh();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        running = true;
        lastFrame = 0L;
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        running = false;
        Choreographer.getInstance().removeFrameCallback(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        if (!running) return;
        long now = SystemClock.uptimeMillis();
        float dt = lastFrame == 0L ? 0f : Math.min(0.1f, (now - lastFrame) / 1000f);
        lastFrame = now;
        step(now, dt);
        invalidate();
        if (running) Choreographer.getInstance().postFrameCallback(this);
    }

    private void step(long now, float dt) {
        time += dt;
        for (Block b : blocks) b.update(time);
        if (pressAt >= 0L) charge = Math.min(1f, (now - pressAt) / 1000f / preset.chargeSeconds);
        if (jumping) {
            float p = Math.min(1f, (now - actionAt) / (float) JUMP_MS);
            pieceX = fromX + (toX - fromX) * p;
            pieceY = fromY + (toY - fromY) * p;
            lift = (float) Math.sin(Math.PI * p) * BASE_SIZE * 0.9f;
            if (p >= 1f) land(now);
        } else if (falling) {
            float p = Math.min(1f, (now - actionAt) / (float) FALL_MS);
            lift = -p * p * BASE_SIZE;
            if (p >= 1f && !over) {
                over = true;
                running = false;
                listener.onGameOver(score);
            }
        } else {
            pieceX = cur.x + offX;
            pieceY = cur.y + offY;
        }
        float follow = Math.min(1f, dt * 4f);
        camX += ((cur.x + next.x) / 2f - camX) * follow;
        camY += ((cur.y + next.y) / 2f - camY) * follow;
        perfectFlash = Math.max(0f, perfectFlash - dt);
        stepFx(dt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        long now = SystemClock.uptimeMillis();
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            if (!jumping && !falling && !over) pressAt = now;
        } else if (action == MotionEvent.ACTION_UP && pressAt >= 0L) {
            float held = (now - pressAt) / 1000f;
            pressAt = -1L;
            charge = 0f;
            float distance = preset.baseJump + preset.maxJump * Math.min(1f, held / preset.chargeSeconds);
            fromX = pieceX;
            fromY = pieceY;
            toX = pieceX + dirX * distance;
            toY = pieceY + dirY * distance;
            jumping = true;
            actionAt = now;
        } else if (action == MotionEvent.ACTION_CANCEL) {
            pressAt = -1L;
            charge = 0f;
        }
        return true;
    }

    private void land(long now) {
        jumping = false;
        lift = 0f;
        float toNext = (float) Math.hypot(toX - next.x, toY - next.y);
        if (toNext <= next.topRadius(dirX, dirY) * preset.landingTolerance) {
            jumps++;
            boolean perfect = toNext <= next.size * preset.perfectRatio;
            int gain;
            if (perfect) {
                combo++;
                gain = 2 * combo;
            } else {
                combo = 0;
                gain = 1;
            }
            int bonus = BONUS[next.type];
            score += gain + bonus;
            burst(toX, toY, perfect ? Fx.SPARK : Fx.DOT, perfect ? 0xFFFFE29A : 0xFFFFFFFF, perfect ? 16 : 10);
            ring(toX, toY, next.size * (perfect ? 0.9f : 0.6f), perfect ? 0xFFFFE29A : 0xCCFFFFFF);
            floatText(toX, toY - BASE_SIZE * 0.6f, "+" + gain,
                    perfect ? getContext().getString(R.string.perfect) : null, 0xFFFFFFFF);
            if (perfect) perfectFlash = 0.9f;
            if (bonus > 0) {
                burst(toX, toY, Fx.SQUARE, 0xFF7CFFC4, 12);
                floatText(toX, toY - BASE_SIZE * 0.95f, "+" + bonus, null, 0xFF7CFFC4);
            }
            offX = toX - next.x;
            offY = toY - next.y;
            cur = next;
            spawnNext();
        } else if (Math.hypot(toX - cur.x, toY - cur.y) <= cur.topRadius(dirX, dirY) * preset.landingTolerance) {
            offX = toX - cur.x;
            offY = toY - cur.y;
        } else {
            falling = true;
            actionAt = now;
        }
    }

    private void burst(float x, float y, int type, int color, int count) {
        for (int i = 0; i < count; i++) {
            Fx.Particle p = new Fx.Particle();
            double a = random.nextDouble() * Math.PI * 2;
            float speed = 120f + random.nextFloat() * 260f;
            p.x = x;
            p.y = y;
            p.vx = (float) Math.cos(a) * speed;
            p.vy = (float) Math.sin(a) * speed * 0.5f - 180f;
            p.gravity = 520f;
            p.drag = 1.6f;
            p.max = p.life = 0.5f + random.nextFloat() * 0.4f;
            p.size = 5f + random.nextFloat() * 7f;
            p.color = color;
            p.type = type;
            p.vr = (random.nextFloat() - 0.5f) * 12f;
            particles.add(p);
        }
    }

    private void ring(float x, float y, float radius, int color) {
        Fx.Ring r = new Fx.Ring();
        r.x = x;
        r.y = y;
        r.r0 = radius * 0.2f;
        r.r1 = radius;
        r.max = r.life = 0.55f;
        r.width = 6f;
        r.color = color;
        rings.add(r);
    }

    private void floatText(float x, float y, String value, String sub, int color) {
        Fx.FloatText t = new Fx.FloatText();
        t.x = x;
        t.y = y;
        t.vy = -90f;
        t.max = t.life = 1.0f;
        t.size = 64f;
        t.text = value;
        t.sub = sub;
        t.color = color;
        texts.add(t);
    }

    private void stepFx(float dt) {
        for (int i = particles.size() - 1; i >= 0; i--) {
            Fx.Particle p = particles.get(i);
            p.life -= dt;
            if (p.life <= 0f) {
                particles.remove(i);
                continue;
            }
            p.vy += p.gravity * dt;
            p.vx *= Math.max(0f, 1f - p.drag * dt);
            p.x += p.vx * dt;
            p.y += p.vy * dt;
            p.rot += p.vr * dt;
            p.alpha = p.life / p.max;
        }
        for (int i = rings.size() - 1; i >= 0; i--) {
            if ((rings.get(i).life -= dt) <= 0f) rings.remove(i);
        }
        for (int i = texts.size() - 1; i >= 0; i--) {
            Fx.FloatText t = texts.get(i);
            t.y += t.vy * dt;
            if ((t.life -= dt) <= 0f) texts.remove(i);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        rect.set(0, 0, w, h);
        paint.setShader(null);
        if (photo != null) {
            PhotoBackgrounds.drawCenterCrop(canvas, photo, rect, paint);
        } else {
            drawSky(canvas, w, h);
        }
        float scale = w / WORLD_WIDTH;
        canvas.save();
        canvas.translate(w / 2f, h * 0.62f);
        canvas.scale(scale, scale);
        canvas.translate(-camX, -camY);
        for (int i = blocks.size() - 1; i >= 0; i--) {
            Block b = blocks.get(i);
            if (b == cur && charge > 0f) {
                canvas.save();
                canvas.scale(1f, 1f - 0.25f * charge, b.x, b.y + b.size * 0.8f);
                b.draw(canvas, time);
                canvas.restore();
            } else {
                b.draw(canvas, time);
            }
        }
        drawFx(canvas);
        drawPiece(canvas);
        canvas.restore();
        drawHud(canvas, w, h);
    }

    private void drawSky(Canvas canvas, int w, int h) {
        int t = Math.abs(theme) % Theme.NAMES.length;
        paint.setShader(new LinearGradient(0, 0, 0, h, Theme.SKY[t], new float[]{0f, 0.45f, 0.8f, 1f},
                Shader.TileMode.CLAMP));
        canvas.drawRect(rect, paint);
        paint.setShader(new RadialGradient(w / 2f, h * 0.3f, Math.max(1f, w * 0.8f),
                Theme.GLOW[t], 0x00000000, Shader.TileMode.CLAMP));
        canvas.drawRect(rect, paint);
        paint.setShader(null);
        float factor = Theme.starFactor(theme);
        for (int i = 0; i < stars.length; i += 3) {
            float twinkle = 0.6f + 0.4f * (float) Math.sin(time * 2f + i);
            paint.setColor(0xFFFFFFFF);
            paint.setAlpha((int) (200 * factor * twinkle));
            canvas.drawCircle(stars[i] * w, stars[i + 1] * h * 0.7f, 1f + stars[i + 2] * 2f, paint);
        }
        paint.setAlpha(255);
    }

    private void drawFx(Canvas canvas) {
        for (Fx.Ring r : rings) {
            float p = 1f - r.life / r.max;
            float radius = r.r0 + (r.r1 - r.r0) * p;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(r.width);
            paint.setColor(r.color);
            paint.setAlpha((int) (255 * (1f - p)));
            rect.set(r.x - radius, r.y - radius / 2f, r.x + radius, r.y + radius / 2f);
            canvas.drawOval(rect, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (Fx.Particle p : particles) {
            paint.setColor(p.color);
            paint.setAlpha((int) (255 * p.alpha));
            canvas.save();
            canvas.rotate((float) Math.toDegrees(p.rot), p.x, p.y);
            if (p.type == Fx.SQUARE) {
                canvas.drawRect(p.x - p.size, p.y - p.size, p.x + p.size, p.y + p.size, paint);
            } else if (p.type == Fx.SPARK) {
                canvas.drawRect(p.x - p.size * 1.6f, p.y - p.size * 0.3f, p.x + p.size * 1.6f, p.y + p.size * 0.3f, paint);
            } else {
                canvas.drawCircle(p.x, p.y, p.size, paint);
            }
            canvas.restore();
        }
        for (Fx.FloatText t : texts) {
            text.setColor(t.color);
            text.setAlpha((int) (255 * t.life / t.max));
            text.setTextSize(t.size);
            canvas.drawText(t.text, t.x, t.y, text);
            if (t.sub != null) {
                text.setTextSize(t.size * 0.6f);
                canvas.drawText(t.sub, t.x, t.y - t.size, text);
            }
        }
        paint.setAlpha(255);
    }

    private void drawPiece(Canvas canvas) {
        float squash = 1f - 0.3f * charge;
        float x = pieceX;
        float y = pieceY - lift;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x40000000);
        if (!falling) {
            rect.set(pieceX - 34f, pieceY - 12f, pieceX + 34f, pieceY + 12f);
            canvas.drawOval(rect, paint);
        }
        paint.setColor(0xFF3B3F5C);
        float body = 96f * squash;
        rect.set(x - 26f, y - body, x + 26f, y);
        canvas.drawRoundRect(rect, 22f, 22f, paint);
        canvas.drawCircle(x, y - body - 30f, 24f, paint);
        paint.setColor(0x55FFFFFF);
        canvas.drawCircle(x - 8f, y - body - 38f, 7f, paint);
    }

    private void drawHud(Canvas canvas, int w, int h) {
        Context c = getContext();
        text.setColor(0xFFFFFFFF);
        text.setAlpha(255);
        text.setTextAlign(Paint.Align.LEFT);
        text.setTextSize(h * 0.05f);
        canvas.drawText(c.getString(R.string.score_label, score), w * 0.05f, h * 0.08f, text);
        text.setTextSize(h * 0.028f);
        canvas.drawText(c.getString(R.string.best, Math.max(best, score)), w * 0.05f, h * 0.125f, text);
        if (combo > 1) canvas.drawText(c.getString(R.string.combo, combo), w * 0.05f, h * 0.165f, text);
        text.setTextAlign(Paint.Align.CENTER);
        if (score > best) canvas.drawText(c.getString(R.string.new_record), w / 2f, h * 0.2f, text);
        if (perfectFlash > 0f) {
            text.setColor(0xFFFFE29A);
            text.setTextSize(h * 0.045f);
            canvas.drawText(c.getString(R.string.perfect), w / 2f, h * 0.27f, text);
            text.setColor(0xFFFFFFFF);
        }
        if (jumps == 0 && !jumping && !falling) {
            text.setTextSize(h * 0.03f);
            canvas.drawText(c.getString(R.string.hint), w / 2f, h * 0.9f, text);
        }
    }
}
