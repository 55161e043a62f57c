/*
 * Draws a battle-history row, or a single card tile, on a Canvas in a fixed design space, scaled
 * to the view width. The design space is 533 units wide for a battle row and 129 for a single
 * card. The same render routine runs twice: with a null canvas it only records which image assets
 * are needed and the largest pixel size each is drawn at, and with a real canvas it draws from
 * bitmaps already loaded. A pre-draw listener starts that measuring pass and the image load when
 * the view becomes visible, and drops the images when it leaves the screen. A generation counter
 * discards loads that finish after a rebind, resize or detach, and the first constructor reads the
 * JSON assets once into static fields.
 */
package cn.vallanor.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BattleCardView extends View {
    /**
     * Shared by all instances and filled by the first constructor; info and level read catalog
     * statically, so a view must have been constructed before they are called.
     */
    private static JSONObject catalog, badges, skin;
    private static Typeface title, body;
    /**
     * Generation counter, bumped on every release so that an image callback captured under an
     * older value is ignored.
     */
    private int binding;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Rect timeBounds = new Rect();
    private JSONObject singleCard;
    private boolean singleCardShowLevel = true;
    private BattleRecord record;
    private long estimated;
    /**
     * prepared means the measuring pass has run for the current binding and size; visible holds
     * the on-screen state seen at the previous pre-draw.
     */
    private boolean detail, dateGrouped, externalTime, prepared, visible;
    /**
     * Non-null only during a measuring pass; bitmap writes image specs into it when the canvas is
     * null.
     */
    private Map<String, BattleImages.Spec> collecting;
    private Map<String, Bitmap> ready = Collections.emptyMap();
    private BattleImages.Request request;
    private final Rect visibleBounds = new Rect();
    /**
     * Runs before each frame. The first visible frame after a release starts preparation, and
     * going from visible to hidden drops this view's bitmap references. Returning true never
     * cancels the draw.
     */
    private final ViewTreeObserver.OnPreDrawListener prepareFrame = () -> {
        boolean now = isShown() && getGlobalVisibleRect(visibleBounds);
        if (now && !prepared) prepare(false);
        else if (!now && visible) releaseImages();
        visible = now;
        return true;
    };

    public BattleCardView(Context context) {
        super(context);
        // The static assets load only once per process; a missing or malformed file leaves an
        // empty object, so lookups fall back to their defaults rather than failing.
        if (catalog == null) {
            catalog = json("catalog.json");
            badges = json("badges.json");
            skin = json("ui.json");
            title = GameSkin.textFace(context, true);
            body = GameSkin.textFace(context, false);
        }
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    private JSONObject json(String name) {
        // Reads the whole asset into memory before parsing because JSONObject is built from a
        // String.
        try (InputStream in = getContext().getAssets().open("cards/" + name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) != -1;) out.write(b, 0, n);
            return new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public void bindCard(JSONObject card) { bindCard(card, true); }

    /**
     * Switches the view to single-card mode; a later bind call clears singleCard and returns it to
     * battle-row mode.
     */
    public void bindCard(JSONObject card, boolean showLevel) {
        singleCard = card;
        singleCardShowLevel = showLevel;
        int level = level(card);
        // A negative level is reported as unknown, and the level part is left out entirely when
        // showLevel is false.
        setContentDescription(info(card).optString("name", "未知卡牌")
                + (showLevel ? level < 0 ? "，等级未知" : "，" + level + "级" : ""));
        rebind();
    }

    public void bind(BattleRecord record, long estimated, boolean detail) {
        bind(record, estimated, detail, false);
    }

    public void bind(BattleRecord record, long estimated, boolean detail, boolean dateGrouped) {
        bind(record, estimated, detail, dateGrouped, false);
    }

    /**
     * dateGrouped drops the date from the time label; externalTime suppresses the time label and
     * shortens the measured height.
     */
    public void bind(BattleRecord record, long estimated, boolean detail, boolean dateGrouped,
            boolean externalTime) {
        this.externalTime = externalTime;
        this.dateGrouped = dateGrouped;
        singleCard = null;
        this.record = record;
        this.estimated = estimated;
        this.detail = detail;
        setContentDescription(description());
        rebind();
    }

    private JSONObject own() { return record.raw.optJSONObject("player" + record.ownSlot); }

    /**
     * A missing player, spells or sp all give an empty array, so callers can test length without
     * null checks.
     */
    private JSONArray cards(JSONObject player) {
        JSONObject spells = player == null ? null : player.optJSONObject("spells");
        JSONArray cards = spells == null ? null : spells.optJSONArray("sp");
        return cards == null ? new JSONArray() : cards;
    }

    /**
     * Scans slots 0 to 5, skipping the own slot and any slot without cards. A single remaining
     * slot is the opponent, while none or several give null and the row is drawn as a special
     * match.
     */
    private JSONObject opponent() {
        JSONObject found = null;
        for (int i = 0; i < 6; i++) {
            JSONObject p = record.raw.optJSONObject("player" + i);
            if (i == record.ownSlot || cards(p).length() <= 0) continue;
            if (found != null) return null; // More than two active slots means non-1v1.
            found = p;
        }
        return found;
    }

    /**
     * Looks the card up by its d field; an unknown id yields an empty object, so optString
     * defaults apply.
     */
    static JSONObject info(JSONObject card) {
        JSONObject result = catalog.optJSONObject(card.optString("d"));
        return result == null ? new JSONObject() : result;
    }

    static int level(JSONObject card) { return BattleRecord.cardLevel(card, info(card)); }

    /**
     * Height derives from width alone and ignores the height spec. The battle row is 319 design
     * units tall, or 311 when externalTime removes the time area, over a 533-unit width.
     */
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        float ratio = singleCard != null ? 1.6124032f : (externalTime ? 311f : 319f) / 533f;
        setMeasuredDimension(width, Math.round(width * ratio));
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        render(canvas);
    }

    /**
     * Every drawing call below tolerates a null canvas, which turns this method into the measuring
     * pass used by prepare and preload. Coordinates are in design units after the scale.
     */
    private void render(Canvas canvas) {
        if (singleCard != null) {
            if (canvas != null) canvas.save();
            if (canvas != null) canvas.scale(getWidth() / 129f, getWidth() / 129f);
            // Single-card mode draws one card at scale 0.8, centred horizontally in the 129-unit
            // space with its centre 36 + 77 = 113 units down.
            drawCard(canvas, singleCard, 129f / 2f, 36f + 154f / 2f, 0.8f, singleCardShowLevel);
            if (canvas != null) canvas.restore();
            return;
        }
        if (record == null) return;
        if (canvas != null) canvas.save();
        if (canvas != null) canvas.scale(getWidth() / 533f, getWidth() / 533f);
        bitmap(canvas, "native-row.png", 0, 0, 533, 311);
        JSONObject own = own();
        JSONObject opponent = opponent();
        int ownStars = own == null ? 0 : own.optInt("stars");
        int rivalStars = opponent == null ? 0 : opponent.optInt("stars");
        // Stars decide the headline: more than the opponent gives the win text in blue, fewer
        // gives the loss text in pink, and equal gives the draw text in white. With no single
        // opponent the special-match text is shown instead.
        text(canvas, opponent == null ? "特殊对局" : ownStars > rivalStars ? "胜利"
                : ownStars < rivalStars ? "战败" : "平局", 9, 30, 22, ownStars > rivalStars
                ? 0xff31c7ef : ownStars < rivalStars ? 0xffff7491 : 0xffffffff, true, Paint.Align.LEFT, 155);
        if (opponent != null) {
            text(canvas, "" + ownStars, 235, 28, 23, 0xffffffff, true, Paint.Align.CENTER, 30);
            text(canvas, "" + rivalStars, 295, 28, 23, 0xffffffff, true, Paint.Align.CENTER, 30);
        }
        text(canvas, BattleModes.display(record.raw), 517, 28, 16, 0xffffffff,
                true, Paint.Align.RIGHT, 150);
        player(canvas, own, false);
        if (opponent != null) player(canvas, opponent, true);
        deck(canvas, own, false);
        if (opponent != null) deck(canvas, opponent, true);
        else text(canvas, "多人 / 特殊模式", 395, 155, 15, 0xff666666, false,
                Paint.Align.CENTER, 225);
        Integer change = BattleModes.footerChange(record);
        if (change != null) {
            String signed = (change > 0 ? "+" : "") + change;
            text(canvas, signed, 14, 282, 17, 0xff1e2023, true, Paint.Align.LEFT, 90);
            paint.getTextBounds(signed, 0, signed.length(), timeBounds);
            // The trophy icon sits 8 units after the signed number, and its 25-unit height is
            // centred on the midpoint of the number's glyph bounds. For example, bounds top -12
            // and bottom 0 give iconY = 282 - 6 - 12.5 = 263.5.
            float iconX = 14 + paint.measureText(signed) + 8, iconY = 282 + (timeBounds.top + timeBounds.bottom) / 2f - 12.5f;
            bitmap(canvas, "native-trophy.png", iconX, iconY, iconX + 24, iconY + 25);
        }
        String time = "约 " + BattleDates.timeLabel(estimated, dateGrouped, System.currentTimeMillis());
        // The paint is set to the time label's font before measuring so the bounds match what text
        // will draw. The baseline is then raised by bounds.bottom so the lowest glyph pixel rests
        // on y 284.
        paint.setTypeface(body);
        paint.setFakeBoldText(false);
        paint.setTextSize(16);
        paint.getTextBounds(time, 0, time.length(), timeBounds);
        if (!externalTime) text(canvas, time, 100, 284 - timeBounds.bottom, 16, 0xff666666,
                false, Paint.Align.LEFT, 280);
        if (!detail) text(canvas, "查看对局详情  ›", 517, 284, 14, 0xffffffff, true,
                Paint.Align.RIGHT, 258);
        if (canvas != null) canvas.restore();
    }

    /**
     * Draws the name, the alliance (a placeholder when empty), the score and the badge, mirrored
     * to the right edge for the opponent.
     */
    private void player(Canvas canvas, JSONObject player, boolean right) {
        if (player == null) return;
        float x = right ? 475 : 51;
        Paint.Align align = right ? Paint.Align.RIGHT : Paint.Align.LEFT;
        text(canvas, player.optString("name", "未知玩家"), x, 57, 16, right ? 0xffff3aa3 : 0xff00a6f4,
                false, align, 198);
        String alliance = player.optString("alliance", "");
        text(canvas, alliance.isEmpty() ? "无部落" : alliance, x, 78, 14, 0xff666666,
                false, align, 198);
        text(canvas, "" + player.optInt("score_p", 0), right ? 432 : 92, 99, 14, -1,
                true, Paint.Align.CENTER, 46);
        JSONObject badge = badges.optJSONObject(player.optString("badge"));
        if (badge != null) {
            // Badge offsets and sizes from badges.json are halved into design units and added to a
            // fixed anchor on each side.
            float bx = (right ? 500 : 29) + badge.optInt("x") * 0.5f,
                    by = 65 + badge.optInt("y") * 0.5f;
            bitmap(canvas, badge.optString("file"), bx, by, bx + badge.optInt("width") * 0.5f,
                    by + badge.optInt("height") * 0.5f);
        }
    }

    /**
     * Lays out up to eight cards in two rows of four at scale 0.434; any further cards are
     * ignored. On the own side the first card's centre is x = 265 - 129.9 - 92.35 = 42.75, y = 107
     * + 36 = 143, and the fifth card's y is 107 + 108.6 = 215.6.
     */
    private void deck(Canvas canvas, JSONObject player, boolean right) {
        JSONArray cards = cards(player);
        float[] offsets = {-92.35f, -30.2f, 30.3f, 91.65f, // top row
                -92.7f, -30.55f, 29.95f, 91.3f}; // bottom row
        for (int i = 0; i < Math.min(8, cards.length()); i++) {
            JSONObject card = cards.optJSONObject(i);
            if (card == null) continue;
            float left = right ? 130.55f : -129.9f;
            float x = 265 + left + offsets[i];
            float y = (right ? 106.95f : 107f) + (i < 4 ? 36 : 108.6f);
            drawCard(canvas, card, x, y, 0.434f, true);
        }
    }

    /**
     * Draws one card centred on the given point: clipped art (or a grey placeholder with the
     * name), then a frame, an optional top overlay and the level. Bit 2 of el selects hero art and
     * bit 1 evolution art, and hero takes precedence.
     */
    private void drawCard(Canvas canvas, JSONObject card, float centreX, float centreY, float scale,
            boolean showLevel) {
        JSONObject info = info(card);
        int energy = card.optInt("el", 0);
        float width = 129 * scale, height = 164 * scale, left = centreX - width / 2, top = centreY - height / 2;
        String art = info.optString((energy & 2) != 0 ? "hero" : (energy & 1) != 0 ? "evolution" : "base", "");
        // The art is clipped to a rounded rectangle inset by one unit; save and restore keep the
        // clip from cutting the frame drawn afterwards.
        if (canvas != null) canvas.save();
        if (canvas != null) {
            Path cardShape = new Path();
            cardShape.addRoundRect(new RectF(left + 1, top + 1, left + width - 1, top + height - 1),
                    4, 4, Path.Direction.CW);
            canvas.clipPath(cardShape);
        }
        // bitmap returns false only with a real canvas and no loaded image, so the placeholder
        // appears while images load or when the art name is empty.
        if (!bitmap(canvas, art, left, top, left + width, top + height)) {
            paint.setColor(0xff647387);
            canvas.drawRect(left, top, left + width, top + height, paint);
            text(canvas, info.optString("name", "未知卡牌"), centreX, centreY, 10, 0xffffffff,
                    true, Paint.Align.CENTER, width - 2);
        }
        if (canvas != null) canvas.restore();
        boolean legendary = "Legendary".equals(info.optString("rarity")),
                champion = "Champion".equals(info.optString("rarity"));
        // Frame name examples: el 0 on a common card gives card_frame_gold. el 2 on a legendary
        // gives card_item_frame_hero_legendary, which is looked up as
        // card_item_frame_hero_legendary_active. el 0 on a champion gives
        // card_item_frame_champion.
        String assetName = (energy & 2) != 0 ? "card_item_frame_hero" : (energy & 1) != 0
                ? "card_item_frame_evolution" : champion ? "card_item_frame_champion" : "card_item_frame";
        if (legendary) assetName += "_legendary";
        else if (energy == 0 && !champion) assetName = "card_frame_gold";
        JSONObject level = skin.optJSONObject(assetName + (energy != 0 ? "_active" : ""));
        if (level != null) {
            // Frame offsets in the skin are relative to the card centre.
            bitmap(canvas, level.optString("file"), centreX + level.optInt("x") * scale,
                    centreY + level.optInt("y") * scale,
                    centreX + (level.optInt("x") + level.optInt("width")) * scale,
                    centreY + (level.optInt("y") + level.optInt("height")) * scale);
        }
        // A non-zero el adds the hero or evolution top overlay, again placed by skin offsets from
        // the centre.
        if (energy != 0) {
            JSONObject mode = skin.optJSONObject((energy & 2) != 0 ? "hero_top" : "evolution_top");
            if (mode != null) {
                bitmap(canvas, mode.optString("file"), centreX + mode.optInt("x") * scale,
                        centreY + mode.optInt("y") * scale,
                        centreX + (mode.optInt("x") + mode.optInt("width")) * scale,
                        centreY + (mode.optInt("y") + mode.optInt("height")) * scale);
            }
        }
        if (showLevel) {
            int cardLevel = level(card);
            String text = cardLevel < 0 ? "?" : cardLevel + "级";
            // Level text metrics are tuned for the 0.434 deck scale and scaled in proportion. At
            // the single-card scale 0.8 the ratio is about 1.84, giving a size near 23 and an
            // offset near 53.5 units.
            float ratio = scale / 0.434f;
            text(canvas, text, centreX, centreY + 29 * ratio, 12.5f * ratio,
                    levelColor(info), true, Paint.Align.CENTER, width - 1);
        }
    }

    /**
     * Takes the last colour for legendary cards and the first otherwise. A missing list or entry
     * gives white, and a missing channel counts as 255.
     */
    private int levelColor(JSONObject info) {
        JSONArray colours = info.optJSONArray("level_colors");
        if (colours == null || colours.length() == 0) return 0xffffffff;
        JSONArray rgb = colours.optJSONArray("Legendary".equals(info.optString("rarity")) ? colours.length() - 1 : 0);
        if (rgb == null) return 0xffffffff;
        return Color.rgb(rgb.optInt(0, 255), rgb.optInt(1, 255), rgb.optInt(2, 255));
    }

    /**
     * Returns whether the image counts as drawn. In the measuring pass every non-empty name is
     * recorded and true is returned. An empty name returns true there but false when drawing,
     * which makes drawCard show its placeholder.
     */
    private boolean bitmap(Canvas canvas, String name, float left, float top, float right, float bottom) {
        if (name.isEmpty()) return canvas == null;
        if (canvas == null) {
            // Measuring pass: remember the largest pixel size each image is drawn at.
            float density = getWidth() / (singleCard == null ? 533f : 129f);
            BattleImages.Spec old = collecting.get(name);
            collecting.put(name, new BattleImages.Spec(name, Math.max(old == null ? 0 : old.width,
                    (right - left) * density), Math.max(old == null ? 0 : old.height, (bottom - top) * density)));
            return true;
        }
        Bitmap bitmap = ready.get(name);
        if (bitmap == null) return false;
        // Resets the paint fields that text may have left as stroke or another colour, so the
        // bitmap is drawn opaque with no tint.
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffffffff);
        canvas.drawBitmap(bitmap, null, new RectF(left, top, right, bottom), paint);
        return true;
    }

    /**
     * Called by every bind; clearing visible means a hidden view does not release again on its
     * next pre-draw.
     */
    private void rebind() {
        releaseImages();
        visible = false;
        invalidate();
    }

    /**
     * Bumping binding invalidates any pending load callback, and clearing prepared makes the next
     * visible pre-draw run prepare again.
     */
    private void releaseImages() {
        binding++;
        if (request != null) { request.cancel(); request = null; }
        ready = Collections.emptyMap();
        prepared = false;
    }

    private void prepare(boolean refreshExisting) {
        // Needs a laid-out width and something bound; otherwise it returns with prepared still
        // false, so a later frame retries.
        if (getWidth() <= 0 || (record == null && singleCard == null)) return;
        collecting = new LinkedHashMap<>();
        // The measuring pass still changes typeface and text size in the time-label step, so the
        // paint is copied and restored afterwards.
        Paint appearance = new Paint(paint);
        render(null);
        paint.set(appearance);
        Map<String, BattleImages.Spec> specs = collecting;
        collecting = null;
        int generation = binding;
        prepared = true;
        // Images already in the cache are used at once and removed from specs, so only the rest
        // are requested.
        ready = BattleImages.cached(specs);
        specs.keySet().removeAll(ready.keySet());
        if (!ready.isEmpty()) invalidate();
        if (specs.isEmpty()) { request = null; return; }
        // The callback compares the captured generation with binding, so results for an older
        // binding or size, or arriving after detach, are dropped. Otherwise they are merged into a
        // new map, leaving the previous map untouched.
        request = BattleImages.load(getContext(), specs, refreshExisting, result -> {
            if (generation != binding || !isAttachedToWindow()) return;
            Map<String, Bitmap> merged = new HashMap<>(ready);
            merged.putAll(result);
            ready = merged;
            request = null;
            invalidate();
        });
        // A request that comes back already cancelled leaves prepared false, so the next visible
        // pre-draw tries again.
        if (request.cancelled) prepared = false;
    }

    /**
     * Builds a detached view bound as a date-grouped row with external time and lays it out at the
     * given width and the matching 311/533 height. It then runs the measuring pass so the needed
     * images can be loaded ahead, with no callback.
     */
    static BattleImages.Request preload(Context context, BattleRecord row, long estimated, int width) {
        BattleCardView view = new BattleCardView(context);
        view.bind(row, estimated, false, true, true);
        view.layout(0, 0, width, Math.round(width * 311f / 533f));
        view.collecting = new LinkedHashMap<>();
        view.render(null);
        return BattleImages.load(context, view.collecting, true, null);
    }

    /**
     * Recorded pixel sizes depend on width, so a size change drops the images and forces a new
     * measuring pass.
     */
    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        releaseImages();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(prepareFrame);
    }

    @Override protected void onDetachedFromWindow() {
        // The listener is removed before releasing, so no later pre-draw restarts loading for a
        // detached view.
        getViewTreeObserver().removeOnPreDrawListener(prepareFrame);
        releaseImages();
        visible = false;
        super.onDetachedFromWindow();
    }

    /**
     * Draws nothing in the measuring pass. The value is ellipsized to width design units. Bold
     * text gets a 1.7-unit dark outline first and then the fill, and fake bold is added only when
     * some code point is above 255.
     */
    private void text(Canvas canvas, String value, float x, float y, float size, int colour,
            boolean bold, Paint.Align align, float width) {
        if (canvas == null) return;
        boolean chinese = value.codePoints().anyMatch(c -> c > 255);
        paint.setTypeface(bold ? title : body);
        paint.setFakeBoldText(bold && chinese);
        paint.setTextSize(size);
        paint.setTextAlign(align);
        String clipped = TextUtils.ellipsize(value, new TextPaint(paint), width,
                TextUtils.TruncateAt.END).toString();
        if (bold) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.7f);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(0xff1e2023);
            canvas.drawText(clipped, x, y, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        paint.setColor(colour);
        canvas.drawText(clipped, x, y, paint);
    }

    /**
     * Builds the accessibility text: result, mode, estimated time, and the footer change, labelled
     * as trophies for the royal category and as wins otherwise. It then covers every slot with
     * cards, including the own player, listing each card's name and level.
     */
    private String description() {
        StringBuilder result = new StringBuilder(record.resultLabel() + "，"
                + BattleModes.display(record.raw) + "，约 "
                + new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(estimated)));
        Integer change = BattleModes.footerChange(record);
        if (change != null) result.append("，")
                .append("royal".equals(BattleModes.category(record.raw)) ? "奖杯变化 " : "本局胜场 ")
                .append(change > 0 ? "+" : "").append(change);
        for (int i = 0; i < 6; i++) {
            JSONObject player = record.raw.optJSONObject("player" + i);
            JSONArray cards = cards(player);
            if (cards.length() == 0) continue;
            result.append("；").append(player.optString("name")).append("，卡组：");
            for (int j = 0; j < cards.length(); j++) {
                JSONObject card = cards.optJSONObject(j);
                if (card != null) result.append(info(card).optString("name")).append(' ')
                        .append(level(card)).append("级，");
            }
        }
        return result.toString();
    }
}
