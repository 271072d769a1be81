/*
 * Builds the chat UI for links in messages. withLinks turns verified links into clickable spans,
 * and attachTouch lets those spans fire only on a quick tap so that long presses still reach the
 * bubble. open either launches a url or first asks the user to confirm its domain. bindCard builds
 * a preview card inside a FrameLayout and skips the rebuild when its content key is unchanged.
 * Card pictures come from data urls, decoded one at a time on a background thread, downsampled,
 * kept in an app-wide LRU cache and painted back on the main thread. The R.id.projects_chat_state
 * tag holds the content key on cards and the requested data url on picture views.
 */
package gg.melnonix.mobile.social.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.LruCache;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.mods.Motion;
import gg.melnonix.mobile.social.ChatCards;
import gg.melnonix.mobile.social.ChatLinkUi;
import gg.melnonix.mobile.social.ChatLinks;
import gg.melnonix.mobile.ui.Apart;
import gg.melnonix.mobile.ui.Haptics;
import gg.melnonix.mobile.ui.Press;
import gg.melnonix.mobile.ui.ProjectsUi;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Chat link affordances: inline link spans, the unfurled link card and the
 * open warning dialog. Stateless over what it is handed, apart from the
 * app-wide decoded picture cache.
 */
public final class ChatLinkViews {

    /**
     * All members are static; the private constructor keeps the class from being instantiated.
     */
    private ChatLinkViews() {}

    /** Called when a link span is tapped. */
    public interface Opener {
        /**
         * Receives the same MessageLink instance that was passed to withLinks for the tapped span.
         */
        void open(ChatLinks.MessageLink link);
    }

    /** Makes each verified link inside `text` a clickable, underlined span;
     *  returns the plain text when no link is verified. Spans ending past
     *  `text` are skipped. */
    public static CharSequence withLinks(Context ctx, String text,
            List<ChatLinks.MessageLink> found, Opener onOpen) {
        // A first pass checks whether any link is verified, so text with no verified link is
        // returned as the original String and no SpannableString is allocated.
        boolean any = false;
        for (ChatLinks.MessageLink l : found) any |= l.ok;
        if (!any) return text;
        SpannableString s = new SpannableString(text);
        // The colour is resolved once, outside the loop, and every span's draw state captures it.
        int bone = ContextCompat.getColor(ctx, R.color.projects_bone_100);
        for (ChatLinks.MessageLink l : found) {
            // Besides unverified links, this skips any whose end lies past the text, since setSpan
            // throws IndexOutOfBoundsException for an end beyond the text length.
            if (!l.ok || l.link.end > text.length()) continue;
            // Each anonymous span captures its own loop variable, so a tap reports exactly the
            // link under that span.
            s.setSpan(new ClickableSpan() {
                @Override public void onClick(View widget) {
                    onOpen.open(l);
                }

                // Replaces the default link styling with the bone colour and keeps the underline.
                @Override public void updateDrawState(TextPaint ds) {
                    ds.setColor(bone);
                    ds.setUnderlineText(true);
                }
            }, l.link.start, l.link.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return s;
    }

    /** Long-press must reach the bubble menu, so spans fire ONLY on a quick
     *  tap-up on the SAME span (down to up within the long-press timeout). */
    public static void attachTouch(TextView body) {
        // The anonymous listener holds its own down span and down time, so each TextView tracks
        // only its own gesture.
        body.setOnTouchListener(new View.OnTouchListener() {
            long downAt;
            ClickableSpan down;

            @Override public boolean onTouch(View v, MotionEvent e) {
                CharSequence cs = body.getText();
                // Only Spanned text can carry ClickableSpans; for plain text every event goes to
                // the TextView's default handling.
                if (!(cs instanceof Spanned)) return false;
                int action = e.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    down = spanAt(body, (Spanned) cs, e);
                    downAt = e.getEventTime();
                    // Returning false on DOWN leaves the TextView's own handling running,
                    // including the long-press detection the bubble menu relies on.
                    return false;
                }
                // If the long-press timeout were 500 ms, a DOWN at 1000 ms and an UP at 1300 ms
                // over the same span would fire it, while an UP at 1600 ms would not, leaving the
                // gesture to the long press.
                if (action == MotionEvent.ACTION_UP && down != null) {
                    boolean tap = spanAt(body, (Spanned) cs, e) == down
                            && e.getEventTime() - downAt
                                    < ViewConfiguration.getLongPressTimeout();
                    // The span is copied and the field cleared before the tap decision, so every
                    // UP resets the gesture whether or not it fires.
                    ClickableSpan fire = down;
                    down = null;
                    if (tap) {
                        // Cancelling the pending long press stops the menu from also opening after
                        // the click, and clearing the pressed state removes the row highlight;
                        // returning true consumes the UP.
                        body.cancelLongPress();
                        body.setPressed(false);
                        Haptics.press(body);
                        fire.onClick(body);
                        return true;
                    }
                }
                // A cancelled gesture, such as a parent taking over for a scroll, forgets the span
                // so no later UP can fire it.
                if (action == MotionEvent.ACTION_CANCEL) down = null;
                return false;
            }
        });
    }

    /**
     * Returns null when the text has not been laid out yet, so attachTouch then treats the touch
     * as hitting no span.
     */
    private static ClickableSpan spanAt(TextView body, Spanned cs, MotionEvent e) {
        Layout layout = body.getLayout();
        if (layout == null) return null;
        // Touch coordinates become layout coordinates by removing the total padding (padding plus
        // drawables) and adding the current scroll.
        int x = (int) e.getX() - body.getTotalPaddingLeft() + body.getScrollX();
        int line = layout.getLineForVertical((int) e.getY()
                - body.getTotalPaddingTop() + body.getScrollY());
        // Touches beside a line's text return null; otherwise getOffsetForHorizontal would snap to
        // the nearest character and a tap in empty space at a line's end could hit a link.
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line))
            return null;
        int off = layout.getOffsetForHorizontal(line, x);
        // A zero-length query returns every span covering the offset; when spans overlap, the
        // first one returned wins.
        ClickableSpan[] spans = cs.getSpans(off, off, ClickableSpan.class);
        return spans.length == 0 ? null : spans[0];
    }

    /** Opens a link through the app's url handler. */
    public static void open(Activity act, String url, String scope, boolean ready) {
        // A ready link opens directly; otherwise the user confirms the
        // destination domain first.
        if (ready) {
            // A ready link opens immediately with no dialog.
            ProjectsUi.openUrl(act, url);
            return;
        }
        // The domain in the warning comes from scope, not from url, so callers decide which host
        // the user is asked to confirm.
        String host = ChatLinkUi.domainOf(scope);
        AlertDialog dialog = new AlertDialog.Builder(act)
                .setMessage(act.getString(R.string.projects_links_warning, host))
                // Cancel is the focused default.
                .setNegativeButton(R.string.projects_links_cancel, null)
                .setPositiveButton(R.string.projects_links_open,
                        (d, which) -> ProjectsUi.openUrl(act, url))
                .create();
        // Focus is requested in the show listener because the buttons are looked up only once the
        // dialog is showing; the null check covers a dialog without that button.
        dialog.setOnShowListener(d -> {
            View cancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (cancel != null) cancel.requestFocus();
        });
        dialog.show();
    }

    /** Glyph for an icon key; unknown -> globe. */
    static int siteIcon(String icon) {
        // A switch on a String throws NullPointerException for null, so callers must pass a
        // non-null key.
        switch (icon) {
            case "x":         return R.drawable.projects_ic_chat2_x;
            case "discord":   return R.drawable.projects_ic_chat2_discord;
            case "instagram": return R.drawable.projects_ic_chat2_instagram;
            case "twitch":    return R.drawable.projects_ic_chat2_twitch;
            case "youtube":   return R.drawable.projects_ic_chat2_youtube;
            case "tiktok":    return R.drawable.projects_ic_chat2_tiktok;
            case "projects":  return R.drawable.projects_ic_chat2_cube;
            case "modrinth":  return R.drawable.projects_ic_chat2_package;
            default:          return R.drawable.projects_ic_chat2_globe;
        }
    }

    /** Brand icon key derived from the host alone. */
    static String iconOf(String host) {
        // Lower-casing with Locale.ROOT keeps locale-specific case rules from changing the host
        // before matching.
        String h = host.toLowerCase(Locale.ROOT);
        if (under(h, "youtube.com") || under(h, "youtu.be")) return "youtube";
        if (under(h, "twitch.tv")) return "twitch";
        if (under(h, "modrinth.com")) return "modrinth";
        if (under(h, "melnonix.gg")) return "projects";
        if (under(h, "discord.com") || under(h, "discord.gg")) return "discord";
        return "globe";
    }

    /**
     * Matches the domain itself or any subdomain; the leading dot means "m.twitch.tv" matches
     * twitch.tv but "evtwitch.tv" does not.
     */
    private static boolean under(String host, String domain) {
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /** Fills `card` for `link`; hides it when there is neither a placeholder to
     *  show nor a showable card. Rebuilt only when the content key changes;
     *  `animateIn` fades the new card in. */
    public static void bindCard(FrameLayout card, ChatCards.Card preview,
            ChatLinks.MessageLink link, boolean awaiting, boolean animateIn,
            View.OnClickListener open) {
        // With a preview, the card shows only if showsCard allows it; without one, it shows only
        // while a preview is awaited. Clearing the tag here makes the next visible bind rebuild
        // from scratch.
        if (!(preview != null ? ChatLinkUi.showsCard(preview) : awaiting)) {
            card.setVisibility(View.GONE);
            card.removeAllViews();
            card.setTag(R.id.projects_chat_state, null);
            card.setContentDescription(null);
            card.setOnClickListener(null);
            card.setClickable(false);
            return;
        }
        Context ctx = card.getContext();
        float d = ctx.getResources().getDisplayMetrics().density;
        // Key on the state as well as the title, so a state change with the
        // same title still rebuilds the card.
        String shown = preview == null ? "wait"
                : preview.state + "|" + preview.title;
        // The url is part of the key, so a recycled card bound to another link rebuilds. For
        // example, "wait|<url>" becomes "READY|<title>|<url>" once the preview arrives.
        String key = shown + "|" + link.link.url;
        card.setVisibility(View.VISIBLE);
        // The child count check makes a card whose children were removed elsewhere rebuild, even
        // when its key matches.
        if (key.equals(card.getTag(R.id.projects_chat_state))
                && card.getChildCount() > 0) return;
        card.setTag(R.id.projects_chat_state, key);
        card.removeAllViews();
        // The card is a fixed 244 dp wide; at density 2.75 that is 671 px.
        int width = Math.round(244 * d);
        LinearLayout shell = new LinearLayout(ctx);
        shell.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(10 * d);
        bg.setColor(ContextCompat.getColor(ctx, R.color.projects_obsidian_850));
        // The stroke is at least one pixel, so at density 0.75 it still draws one pixel wide.
        bg.setStroke(Math.max(1, Math.round(d)),
                ContextCompat.getColor(ctx, R.color.projects_obsidian_700));
        shell.setBackground(bg);
        // Clip the children to the shell's rounded outline.
        shell.setClipToOutline(true);
        // The outline recomputes the 10 dp radius from the view's own resources so the clip
        // matches the background corners.
        shell.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(),
                        view.getResources().getDisplayMetrics().density * 10f);
            }
        });
        card.addView(shell, new FrameLayout.LayoutParams(width,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // The placeholder frame is sized from the expected card shape.
        ChatLinkUi.Shape shape = preview != null
                ? ChatLinkUi.shapeOf(preview)
                : ChatLinkUi.shapeFor(link.link.url, link.host);
        // The placeholder is a flat block with no text and no click target. Its "wait" key differs
        // from any preview key, so the real card replaces it. At density 2.75, a banner is
        // round(671*9/16)=377 plus round(126.5)=127, giving 504 px; other shapes are 176 px.
        if (preview == null && awaiting) {
            View frame = new View(ctx);
            frame.setBackgroundColor(
                    ContextCompat.getColor(ctx, R.color.projects_obsidian_800));
            int h = shape == ChatLinkUi.Shape.BANNER
                    ? Math.round(width * 9f / 16f) + Math.round(46 * d)
                    : Math.round(64 * d);
            shell.addView(frame, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, h));
            card.setContentDescription(null);
            card.setOnClickListener(null);
            card.setClickable(false);
            return;
        }
        // Only a READY preview fills in the author, title, description and pictures; any other
        // state shows just the site line.
        boolean ready = preview != null && preview.state == ChatCards.State.READY;
        String site = preview != null ? preview.site : ChatLinkUi.domainOf(link.host);
        String brand = preview != null ? preview.icon : iconOf(link.host);

        // A wide picture spans the card at a 16:9 height above the text. Video and stream kinds
        // get a centred play badge. The kind is compared with equals, so it must be non-null here.
        if (ready && preview.widePicture()) {
            FrameLayout frame = new FrameLayout(ctx);
            ImageView picture = new ImageView(ctx);
            picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
            picture.setBackgroundColor(
                    ContextCompat.getColor(ctx, R.color.projects_obsidian_800));
            frame.addView(picture, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            if (preview.kind.equals("video") || preview.kind.equals("stream"))
                frame.addView(playMark(ctx), playParams(d));
            shell.addView(frame, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.round(width * 9f / 16f)));
            // The decode starts after the view is in the hierarchy; until a bitmap is painted, the
            // obsidian background shows.
            loadPicture(picture, preview.image);
        }

        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(Math.round(10 * d), Math.round(8 * d), Math.round(10 * d),
                Math.round(9 * d));
        LinearLayout text = new LinearLayout(ctx);
        text.setOrientation(LinearLayout.VERTICAL);
        // A zero width with weight 1 lets the text column take whatever width is left beside the
        // optional side picture.
        row.addView(text, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // The author is passed only for a ready preview; otherwise siteLine shows the site alone.
        text.addView(siteLine(ctx, brand, site, ready ? preview.author : null));
        String title = ready ? preview.title : null;
        if (title != null)
            text.addView(text(ctx, title, 13.5f, R.color.projects_bone_100, true, 2));
        if (ready && preview.desc != null)
            text.addView(text(ctx, preview.desc, 12.5f,
                    R.color.projects_ash_400, false, 2));

        // A side picture is a 56 dp square, clipped to 8 dp rounded corners, and placed after the
        // text column.
        if (ready && preview.sidePicture()) {
            ImageView side = new ImageView(ctx);
            side.setScaleType(ImageView.ScaleType.CENTER_CROP);
            GradientDrawable sq = new GradientDrawable();
            sq.setCornerRadius(8 * d);
            sq.setColor(ContextCompat.getColor(ctx, R.color.projects_obsidian_800));
            side.setBackground(sq);
            side.setClipToOutline(true);
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                    Math.round(56 * d), Math.round(56 * d));
            sp.setMarginStart(Math.round(10 * d));
            row.addView(side, sp);
            loadPicture(side, preview.image);
        }
        shell.addView(row);

        // Screen readers get one description for the whole card, with the title only when it is
        // shown.
        card.setContentDescription(title != null
                ? ctx.getString(R.string.projects_links_card, site, title)
                : ctx.getString(R.string.projects_links_card_plain, site));
        card.setClickable(true);
        card.setOnClickListener(open);
        Press.attach(card, Press.Style.CARD);
        // The fade runs only when the caller asks for it and Motion.enabled allows animation;
        // otherwise the card appears at once.
        if (animateIn && Motion.enabled(ctx)) {
            shell.setAlpha(0f);
            shell.animate().alpha(1f).setDuration(180)
                    .setInterpolator(Motion.EASE_OUT).start();
        }
    }

    /**
     * Builds a row with a 14 dp tinted brand glyph hidden from accessibility, followed by a
     * single-line site label.
     */
    private static View siteLine(Context ctx, String icon, String site,
            String author) {
        float d = ctx.getResources().getDisplayMetrics().density;
        LinearLayout line = new LinearLayout(ctx);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        ImageView mark = new ImageView(ctx);
        mark.setImageResource(siteIcon(icon));
        mark.setImageTintList(ContextCompat.getColorStateList(ctx,
                R.color.projects_ash_400));
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        line.addView(mark, new LinearLayout.LayoutParams(
                Math.round(14 * d), Math.round(14 * d)));
        TextView siteText = text(ctx, site, 12, R.color.projects_ash_400, false, 1);
        // When an author is given, the label's text is replaced by the result of Apart.of, built
        // from the site and the author.
        if (author != null)
            siteText.setText(Apart.of(ctx, site, R.color.projects_ash_300, author, 0));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMarginStart(Math.round(6 * d));
        line.addView(siteText, lp);
        return line;
    }

    /**
     * Builds a themed label ellipsized at the end after maxLines lines, with 2 dp of top padding.
     */
    private static TextView text(Context ctx, String value, float sp,
            int colorRes, boolean bold, int maxLines) {
        TextView t = new TextView(ctx);
        t.setText(value);
        t.setTextSize(sp);
        t.setTextColor(ContextCompat.getColor(ctx, colorRes));
        t.setMaxLines(maxLines);
        t.setEllipsize(TextUtils.TruncateAt.END);
        int id = bold ? R.font.figtree_semibold : R.font.figtree_regular;
        // If the font fails to load, the label keeps the default typeface instead of failing the
        // bind.
        try { t.setTypeface(ResourcesCompat.getFont(ctx, id)); }
        catch (RuntimeException ignored) {}
        float d = ctx.getResources().getDisplayMetrics().density;
        t.setPadding(0, Math.round(2 * d), 0, 0);
        return t;
    }

    /**
     * Builds the play badge: a tinted glyph on an oval background, hidden from accessibility.
     */
    private static View playMark(Context ctx) {
        float d = ctx.getResources().getDisplayMetrics().density;
        ImageView mark = new ImageView(ctx);
        mark.setImageResource(R.drawable.projects_ic_chat2_play);
        mark.setImageTintList(ContextCompat.getColorStateList(ctx,
                R.color.projects_bone_100));
        // With 10 dp of padding inside the 40 dp size from playParams, the glyph draws in a 20 dp
        // area.
        int pad = Math.round(10 * d);
        mark.setPadding(pad, pad, pad, pad);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0xCC121016);
        mark.setBackground(circle);
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return mark;
    }

    private static FrameLayout.LayoutParams playParams(float d) {
        int size = Math.round(40 * d);
        return new FrameLayout.LayoutParams(size, size, Gravity.CENTER);
    }

    /** Decoded pictures are downsampled until they hold at most this many
     *  pixels. */
    private static final long MAX_PIXELS = 1_000_000;

    /** Headers claiming more pixels than this are not decoded at all. */
    private static final long MAX_SOURCE_PIXELS = 40_000_000;

    /** App-wide decoded-picture memory cache (~6 MB of bitmap bytes). */
    private static final LruCache<String, Bitmap> PICTURES =
            new LruCache<String, Bitmap>(6 * 1024 * 1024) {
                // Entries are measured in bitmap bytes, so the cap is 6,291,456 bytes; a 1000x1000
                // ARGB_8888 bitmap takes 4,000,000 of them.
                @Override protected int sizeOf(String key, Bitmap v) {
                    return v.getByteCount();
                }
            };

    /**
     * One worker thread runs decodes one at a time in submission order, and MAIN hands each result
     * back to the UI thread.
     */
    private static final ExecutorService DECODE = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Paints the picture from a data: url; the tag check keeps a late decode
     *  off a view that was meanwhile bound to another picture. */
    private static void loadPicture(ImageView view, String dataUrl) {
        // A null url leaves the view as it is, so it shows only its background.
        if (dataUrl == null) return;
        // A cache hit paints synchronously and without the fade.
        Bitmap cached = PICTURES.get(dataUrl);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        // The tag records the latest url requested for this view, and the posted result checks it
        // before painting.
        view.setTag(R.id.projects_chat_state, dataUrl);
        DECODE.execute(() -> {
            Bitmap bitmap = decode(dataUrl);
            MAIN.post(() -> {
                // A failed decode is not cached, so a later bind tries again.
                if (bitmap == null) return;
                // The bitmap is cached even if the view has moved on, so the next bind of that url
                // hits the cache.
                PICTURES.put(dataUrl, bitmap);
                if (dataUrl.equals(view.getTag(R.id.projects_chat_state))) {
                    view.setImageBitmap(bitmap);
                    if (Motion.enabled(view.getContext())) {
                        view.setAlpha(0f);
                        view.animate().alpha(1f).setDuration(180)
                                .setInterpolator(Motion.EASE_OUT).start();
                    }
                }
            });
        });
    }

    private static Bitmap decode(String dataUrl) {
        // RuntimeException covers the Base64 parser's IllegalArgumentException
        // too, so a malformed data url never escapes the decode thread.
        try {
            // The payload is everything after the first comma; for "data:image/png;base64,AAAA"
            // that is "AAAA". It is always read as Base64, whatever the header says.
            int comma = dataUrl.indexOf(',');
            if (comma < 0) return null;
            byte[] bytes = Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this call only reads the image size, so no pixel memory
            // is allocated.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            // Unreadable bounds decode nothing; a header past the source cap
            // is never decoded.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                    || (long) bounds.outWidth * bounds.outHeight > MAX_SOURCE_PIXELS)
                return null;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            int sample = 1;
            // The sample size doubles until the scaled size fits. For 4000x3000 (12M pixels), 2
            // gives 3M and 4 gives 1000x750, which is 750,000 pixels, so the sample size is 4.
            while ((long) (bounds.outWidth / sample)
                    * (bounds.outHeight / sample) > MAX_PIXELS)
                sample *= 2;
            opts.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
        } catch (RuntimeException | OutOfMemoryError ignored) {
            return null;
        }
    }
}
