/*
 * Builds the game's shared look from bundled assets: typefaces, bitmaps read from the cards
 * folder, outlined-text buttons and a stretched panel background. textFace caches one typeface per
 * flag in static fields, and every label button takes the title face from that cache when it is
 * built. image and panel both decode through load, so a missing or unopenable asset always
 * surfaces as IllegalStateException rather than a blank view. No call order is required, because
 * each helper loads what it needs on first use.
 */
package cn.vallanor.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.Button;

import java.io.InputStream;

final class GameSkin {
    /**
     * Each field stays null until the first textFace call for its flag and is never reset, so even
     * a Typeface.DEFAULT fallback is kept for the life of the process.
     */
    private static Typeface titleFace, bodyFace;

    /**
     * 加载并缓存标题或正文字体；API 29 起以 fzlthjt.ttf 作为缺字回退，
     * 更早的系统直接使用 fzlthjt.ttf，加载失败时退回系统默认字体。
     */
    static Typeface textFace(Context context, boolean display) {
        Typeface cached = display ? titleFace : bodyFace;
        if (cached != null) return cached;
        Typeface result;
        try {
            String primary = display
                    ? "fonts/GameTitle.ttf" : "fonts/GameText.ttf";
            // The fonts builder classes and CustomFallbackBuilder only exist from API 29, so older
            // systems skip the primary asset and use the fallback font alone.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                android.graphics.fonts.Font game = new android.graphics.fonts.Font
                        .Builder(context.getAssets(), primary).build();
                android.graphics.fonts.Font body = new android.graphics.fonts.Font
                        .Builder(context.getAssets(), "fonts/fzlthjt.ttf").build();
                android.graphics.fonts.FontFamily gameFamily = new android.graphics.fonts.FontFamily
                        .Builder(game).build();
                android.graphics.fonts.FontFamily bodyFamily = new android.graphics.fonts.FontFamily
                        .Builder(body).build();
                // Glyphs missing from the primary family are looked up in the fzlthjt family
                // before any system font.
                result = new Typeface.CustomFallbackBuilder(gameFamily)
                        .addCustomFallback(bodyFamily).build();
            } else {
                result = Typeface.createFromAsset(context.getAssets(), "fonts/fzlthjt.ttf");
            }
        } catch (Exception ignored) {
            // Any failure, such as a missing or corrupt font asset, lands here, and the default
            // face is then cached like a successful load.
            result = Typeface.DEFAULT;
        }
        if (display) titleFace = result;
        else bodyFace = result;
        return result;
    }

    static Bitmap load(Context context, String name) {
        try (InputStream in = context.getAssets().open("cards/" + name)) {
            // BitmapFactory returns null for undecodable data instead of throwing, so only open or
            // read failures reach the catch.
            return BitmapFactory.decodeStream(in);
        } catch (Exception exception) {
            throw new IllegalStateException("缺少官方组件：" + name, exception);
        }
    }

    static Drawable image(Context context, String name) {
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), load(context, name));
        // FILL stretches the bitmap to the whole drawable bounds, ignoring its aspect ratio.
        drawable.setGravity(Gravity.FILL);
        return drawable;
    }

    /** 无背景按钮，文字使用标题字体，先画深色描边再画白色填充。 */
    static Button label(Context context, String text, float sp) {
        Button button = new Button(context) {
            private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            private final Typeface typeface = textFace(context, true);
            // This replaces the Button's own text drawing entirely; only the text and text size
            // set on the button are reused.
            @Override protected void onDraw(Canvas canvas) {
                ink.setTypeface(typeface);
                ink.setFakeBoldText(true);
                ink.setTextSize(getTextSize());
                ink.setTextAlign(Paint.Align.CENTER);
                // Centres the glyph box vertically: with height 100, ascent -30 and descent 8, the
                // baseline is (100 + 30 - 8) / 2 = 61, so the text spans 31 to 69 around the
                // middle.
                float baseline = (getHeight() - ink.ascent() - ink.descent()) / 2f;
                String value = getText().toString();
                // The stroke pass goes first so the white fill covers its inner half, leaving a
                // dark outline only around the glyph edges.
                ink.setStyle(Paint.Style.STROKE);
                ink.setStrokeWidth(1.3f * getResources().getDisplayMetrics().density);
                ink.setColor(0xff151922);
                canvas.drawText(value, getWidth() / 2f, baseline, ink);
                ink.setStyle(Paint.Style.FILL);
                ink.setColor(0xffffffff);
                canvas.drawText(value, getWidth() / 2f, baseline, ink);
            }
        };
        button.setText(text);
        button.setTextSize(sp);
        button.setAllCaps(false);
        // Padding, minimum sizes, the press animator and the background are all cleared so the
        // button measures to its text alone and shows no default chrome.
        button.setPadding(0, 0, 0, 0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setStateListAnimator(null);
        button.setBackgroundColor(0);
        return button;
    }

    /** 将 panel.png 切成 3 列 2 行的片段，分别拉伸到目标区域。 */
    static Drawable panel(Context context) {
        return new Drawable() {
            // The bitmap is decoded once per panel drawable and reused on every draw.
            private final Bitmap image = load(context, "panel.png");
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            // 源图横向切点 0、14、22、37，纵向切点 0、32、38；
            // 输出端按密度保留左右边和顶边的尺寸，其余部分随边界拉伸。
            @Override public void draw(Canvas canvas) {
                Rect b = getBounds();
                // Each source pixel becomes 0.72 dp; at density 2 the unit is 1.44, so the
                // 14-pixel left column draws 20.16 pixels wide.
                float unit = context.getResources().getDisplayMetrics().density * 0.72f;
                int[] source = {0, 14, 22, 37};
                int[] sourceY = {0, 32, 38};
                float l = b.left, t = b.top, r = b.right, btm = b.bottom;
                // The right column keeps its 15 source pixels (22 to 37) at fixed size; for bounds
                // 0 to 300 at density 2 the cuts are 0, 20.16, 278.4 and 300, and only the middle
                // column stretches.
                float[] x = {l, l + 14 * unit, r - 15 * unit, r};
                float[] y = {t, t + 32 * unit, btm};
                // Six drawBitmap calls, one per slice; the bottom row stretches the 6-pixel source
                // band from 32 to 38 down to the bottom edge.
                for (int column = 0; column < 3; column++) for (int row = 0; row < 2; row++) {
                    canvas.drawBitmap(image, new Rect(source[column], sourceY[row],
                            source[column + 1], sourceY[row + 1]),
                            new RectF(x[column], y[row], x[column + 1], y[row + 1]), paint);
                }
            }
            @Override public void setAlpha(int value) { paint.setAlpha(value); }
            @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
            // Reported as translucent so the framework never assumes the panel covers what lies
            // beneath it.
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }
}
