/*
 * Draws a crew mark scaled from a 40-unit grid into the largest square that fits inside the
 * padding, centred on the free axis. setLook normalises its values and calls apply, which sets the
 * paint colours from the colour's palette, loads a tinted emblem and clears mLastSize. Clearing it
 * makes the next onDraw rebuild the scaled path, gradient and stroke width. Frame paths are parsed
 * once per id from CrewLook shape data and kept in a static map shared by all instances. Each draw
 * paints fill, light and edge over the same path, then the glyph.
 */
package gg.melnonix.mobile.social.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.social.CrewLook;

import java.util.HashMap;
import java.util.Map;

/**
 * A crew's mark: the frame path filled with the crew colour, under a light gradient and
 * an edge stroke, with the emblem glyph drawn on top. Static and not important for accessibility.
 */
public final class CrewMarkView extends View {

    /** The mark's native grid is 40x40; frame paths are authored in it. */
    private static final float GRID = 40f;
    /**
     * A plain map shared by every instance. Entries are added on first use and never removed.
     */
    private static final Map<String, Path> FRAMES = new HashMap<>();

    private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLight = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mEdge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final Matrix mMatrix = new Matrix();
    private Drawable mGlyph;
    private String mColor = "gold";
    private String mFrame = "cut";
    private String mEmblem = "shield";
    /**
     * No real size is negative, so -1 forces onDraw to rebuild the cached geometry on first draw
     * and after apply.
     */
    private float mLastSize = -1f;

    public CrewMarkView(Context ctx) {
        this(ctx, null);
    }

    public CrewMarkView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        mEdge.setStyle(Paint.Style.STROKE);
        mEdge.setStrokeJoin(Paint.Join.ROUND);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Loads the default gold, cut and shield look, so an unconfigured view still draws.
        apply();
    }

    /** Set the mark; each value is normalized through {@link CrewLook} first. */
    public void setLook(String emblem, String color, String frame) {
        String e = CrewLook.emblem(emblem);
        String c = CrewLook.color(color);
        String f = CrewLook.frame(frame);
        // An unchanged look returns early and skips reloading the glyph. The null check lets a
        // repeat call retry when the earlier glyph load produced null.
        if (e.equals(mEmblem) && c.equals(mColor) && f.equals(mFrame) && mGlyph != null) return;
        mEmblem = e;
        mColor = c;
        mFrame = f;
        apply();
    }

    private void apply() {
        CrewLook.Colors c = CrewLook.colors(mColor);
        mFill.setColor(c.fill);
        mEdge.setColor(c.edge);
        mGlyph = emblemDrawable(getContext(), mEmblem);
        if (mGlyph != null) mGlyph.setTint(c.glyph);
        mLastSize = -1f;
        invalidate();
    }

    /** The emblem glyph as a mutable drawable, falling back to the shield. */
    public static Drawable emblemDrawable(Context ctx, String emblem) {
        // The drawable is looked up by name from the normalised emblem. getIdentifier returns 0
        // when no such resource exists, which selects the shield.
        int res = ctx.getResources().getIdentifier(
                "projects_emblem_" + CrewLook.emblem(emblem), "drawable", ctx.getPackageName());
        if (res == 0) res = R.drawable.projects_emblem_shield;
        Drawable d = ContextCompat.getDrawable(ctx, res);
        // mutate gives this drawable its own state, so setTint in apply does not recolour other
        // drawables loaded from the same resource.
        return d == null ? null : d.mutate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // For example, content of 100x60px gives size 60. left then adds (100-60)/2 = 20 to the
        // left padding, and top adds nothing.
        float size = Math.min(w, h);
        if (size <= 0) return;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        float scale = size / GRID;

        // Path, gradient and stroke are rebuilt only when the square size changes or apply reset
        // mLastSize.
        if (size != mLastSize) {
            mLastSize = size;
            mMatrix.setScale(scale, scale);
            // The cached grid path is copied into mPath before scaling, so the shared entry in
            // FRAMES stays in grid units.
            mPath.set(frame(mFrame));
            mPath.transform(mMatrix);
            // The gradient runs from 0 to size in local coordinates. That lines up because the
            // canvas is translated to left and top before the paths are drawn.
            mLight.setShader(new LinearGradient(0f, 0f, 0f, size,
                    0x24ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
            float dp = getResources().getDisplayMetrics().density;
            // edgeWidth receives the size in dp, and its result is multiplied by scale, so the
            // result is taken as grid units.
            mEdge.setStrokeWidth(CrewLook.edgeWidth(size / dp) * scale);
        }

        canvas.save();
        canvas.translate(left, top);
        canvas.drawPath(mPath, mFill);
        canvas.drawPath(mPath, mLight);
        canvas.drawPath(mPath, mEdge);
        canvas.restore();

        if (mGlyph != null) {
            // The glyph is a square 48% of the mark. For example, size 100 gives a 48px glyph,
            // centred horizontally and centred vertically on the frame's glyphY line scaled to
            // pixels.
            int g = Math.round(size * 0.48f);
            float cy = top + CrewLook.shape(mFrame).glyphY * scale; // the frame's glyph centre line
            int gl = Math.round(left + (size - g) / 2f);
            int gt = Math.round(cy - g / 2f);
            mGlyph.setBounds(gl, gt, gl + g, gt + g);
            mGlyph.draw(canvas);
        }
    }

    static Path frame(String id) {
        Path p = FRAMES.get(id);
        if (p == null) {
            p = parse(CrewLook.shape(id).path);
            FRAMES.put(id, p);
        }
        return p;
    }

    /**
     * Parser for exactly the path dialect the frame paths use — absolute M/H/V/L/C/Z.
     * Coordinates following an M without a new command are treated as L.
     */
    static Path parse(String data) {
        Path path = new Path();
        // Each command letter is padded with spaces, and the string is then split on whitespace
        // and commas. For example, "M4,2H36Z" becomes the tokens M, 4, 2, H, 36, Z.
        String[] tokens = data.replaceAll("([MHVLCZ])", " $1 ").trim().split("[\\s,]+");
        float x = 0, y = 0;
        char command = 'M';
        int i = 0;
        while (i < tokens.length) {
            String t = tokens[i];
            // A number token keeps the last command, so repeated coordinates reuse it. For
            // example, "L1 2 3 4" draws two lines.
            if (t.length() == 1 && Character.isLetter(t.charAt(0))) {
                command = t.charAt(0);
                i++;
                // Z takes no coordinates, so the loop moves on without reading any.
                if (command == 'Z') {
                    path.close();
                    continue;
                }
            }
            switch (command) {
                case 'M':
                    // The data must be complete: a command short of coordinates runs past the
                    // token array and throws, and a token that is not a number makes parseFloat
                    // throw.
                    x = Float.parseFloat(tokens[i++]);
                    y = Float.parseFloat(tokens[i++]);
                    path.moveTo(x, y);
                    command = 'L';
                    break;
                case 'H':
                    x = Float.parseFloat(tokens[i++]);
                    path.lineTo(x, y);
                    break;
                case 'V':
                    y = Float.parseFloat(tokens[i++]);
                    path.lineTo(x, y);
                    break;
                case 'L':
                    x = Float.parseFloat(tokens[i++]);
                    y = Float.parseFloat(tokens[i++]);
                    path.lineTo(x, y);
                    break;
                case 'C': {
                    float c1x = Float.parseFloat(tokens[i++]);
                    float c1y = Float.parseFloat(tokens[i++]);
                    float c2x = Float.parseFloat(tokens[i++]);
                    float c2y = Float.parseFloat(tokens[i++]);
                    x = Float.parseFloat(tokens[i++]);
                    y = Float.parseFloat(tokens[i++]);
                    path.cubicTo(c1x, c1y, c2x, c2y, x, y);
                    break;
                }
                default:
                    i++; // skip tokens of unsupported commands
                    break;
            }
        }
        return path;
    }
}
