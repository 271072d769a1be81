/*
 * Builds and shows one report dialog for players, shares, reactions, crews, plans and chat
 * messages. Each public entry point passes its subject into the private show method, with unused
 * slots left null and extra data packed into Object arrays. show builds the whole view tree in
 * code: a subject header, an optional frame thumbnail, reason radios from Reports.reasons, a
 * 200-char note with a live counter, an optional block checkbox and a privacy line. The send
 * button is wired once the dialog is showing and stays disabled until a reason is checked. On send
 * it builds a JSON body with the Reports method for the target and hands it to
 * SocialService.report, which either dismisses the dialog with a toast or leaves it open for a
 * retry.
 */
package gg.melnonix.mobile.social.ui;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.social.ChatBook;
import gg.melnonix.mobile.social.ChatMessage;
import gg.melnonix.mobile.social.Reports;
import gg.melnonix.mobile.social.SocialModel;
import gg.melnonix.mobile.social.SocialProblem;
import gg.melnonix.mobile.social.SocialService;
import gg.melnonix.mobile.ui.HapticMap;
import gg.melnonix.mobile.ui.Haptics;

import java.util.List;

/** The one report sheet, reused for every report surface.
 *  <p>Shape: reason radios → optional note (cap 200) → optional block → "Send report".</p> */
public final class ReportDialog {
    /**
     * Marker passed in the viaSurfaced slot by crewFromDiscover. show compares against it to
     * relabel the "name" reason and to choose the Discover crew body. Any other non-null
     * viaSurfaced value is sent as the tag-sheet source through Reports.crewFromTag.
     */
    static final String VIA_DISCOVER = ":discover";

    /**
     * Static helpers only; the class is never instantiated.
     */
    private ReportDialog() {}

    /** The player profile report. */
    public static void player(FragmentActivity a, SocialModel.Profile who) {
        // A player report carries no crew, message, plan or extras, so the header shows the
        // profile's avatar and name only.
        show(a, Reports.Target.PLAYER, who, null, who.name(), null, null, null, null, null, null);
    }

    /** A stream/share report. {@code frameThumb} is the video frame the viewer was watching when
     *  they opened the sheet (null for a picture share) — previewed in the dialog so the reporter
     *  sees what is being filed. */
    public static void share(FragmentActivity a, SocialModel.Profile creator,
            String clientShareId, int mode, String title, Bitmap frameThumb) {
        // The order of the share parts must match the casts in the send handler: String id,
        // Integer mode, String title, Bitmap frame. The int mode is autoboxed here to the Integer
        // that the handler unboxes. A null frameThumb fails the instanceof check, so no frame view
        // is added.
        show(a, Reports.Target.SHARE, creator, null, creator.name(), null, null, null, null, null,
                null, new Object[] {clientShareId, mode, title, frameThumb});
    }

    /** A reaction report. */
    public static void reaction(FragmentActivity a, SocialModel.Profile creator,
            String viewer, long shareId, String emoji) {
        // The reaction parts are viewer, shareId and emoji. The long shareId autoboxes to Long,
        // which matches the (Long) cast at send, and index 2 also feeds the header preview.
        show(a, Reports.Target.REACTION, creator, null, creator.name(), null, null, null, null,
                null, new Object[] {viewer, shareId, emoji});
    }

    /** A crew report reached from a tag-sheet "Report crew" row. */
    public static void crewFromTag(FragmentActivity a, SocialModel.TeamSummary team, String viewerId) {
        // viewerId goes into the viaSurfaced slot, so the send handler builds the body with
        // Reports.crewFromTag. A null viewerId would instead fall through to Reports.crew with a
        // null viaTag.
        show(a, Reports.Target.CREW, null, team, team.name, null, null, null, null, viewerId, null);
    }

    /** A plan report from the viewer's side; the violator is the plan's owner. */
    public static void plan(FragmentActivity a, SocialModel.Plan plan, SocialModel.Profile owner) {
        // The owner fills the violator slot, so the header shows the owner's avatar and plan
        // reports can offer blocking. The plan supplies the preview text and the crew and plan ids
        // in the body.
        show(a, Reports.Target.PLAN, owner, null, owner.name(), null, null, null, plan, null, null);
    }

    /** Report a crew surfaced in Discover. */
    public static void crewFromDiscover(FragmentActivity a, SocialModel.TeamSummary team) {
        // No violator is passed, so the header shows the crew mark and the block checkbox is never
        // added.
        show(a, Reports.Target.CREW, null, team, team.name, null, null, null, null,
                VIA_DISCOVER, null);
    }

    /** A crew report reached from the crew head; {@code crewTag} rides along as the report's source. */
    public static void crew(FragmentActivity a, SocialModel.TeamSummary team, String crewTag) {
        // crewTag fills the viaTag slot, which is read only by the Reports.crew branch taken when
        // viaSurfaced is null.
        show(a, Reports.Target.CREW, null, team, team.name, crewTag, null, null, null, null, null);
    }

    // ── Chat reports ──────────────────────────────────────────────────────────

    /** The message a reply quotes, or null when it quotes none or the quote doesn't resolve to a message. */
    private static ChatMessage quotedOf(FragmentActivity a, ChatMessage message) {
        // A replyId of zero or below means the message replies to nothing, so the chat lookup is
        // skipped.
        if (message.replyId <= 0L) return null;
        // The chat book resolves the quote from the conversation, reply id and reply sender. Only
        // a MESSAGE result yields a message; any other kind gives null to Reports.message.
        ChatBook.Quote quote = SocialService.get(a).chat()
                .quote(message.conv, message.replyId, message.replyFrom);
        if (quote.kind == ChatBook.Quote.Kind.MESSAGE) return quote.message;
        return null;
    }

    /** A chat report arrives with the message and its surrounding slice of the conversation. */
    public static void message(FragmentActivity a, ChatMessage message,
                               List<ChatMessage> window, SocialModel.Profile owner) {
        // owner may be null. The title then falls back to an empty string, the header shows no
        // avatar and no block checkbox is added. The MESSAGE send branch never reads viol, so a
        // null owner does not reach a dereference.
        show(a, Reports.Target.MESSAGE, owner, null, owner == null ? "" : owner.name(),
                null, message, window, null, null, null);
    }

    /** The report reason labels. "other" and unknown reasons use the generic label; the name
     *  reason reads differently for crews, and "inappropriate" for plans and reactions. */
    private static int reasonLabel(Reports.Target target, String reason) {
        // Switching on a String throws NullPointerException for a null reason, so callers must
        // pass a non-null reason. noticeReason checks for null first for this reason.
        switch (reason) {
            case "harassment": return R.string.projects_report_reason_harassment;
            case "spam":       return R.string.projects_report_reason_spam;
            case "scam":       return R.string.projects_report_reason_scam;
            // For example, CREW with "name" gives the crew name label, and PLAYER with "name"
            // gives the plain name label.
            case "name":       return (target == Reports.Target.CREW)
                    ? R.string.projects_report_reason_name_crew
                    : R.string.projects_report_reason_name;
            case "voice":      return R.string.projects_report_reason_voice;
            // Here PLAN maps to the note label, REACTION to the reaction label, and every other
            // target to the generic inappropriate label.
            case "inappropriate":
                if (target == Reports.Target.PLAN) return R.string.projects_report_reason_note;
                if (target == Reports.Target.REACTION) return R.string.projects_report_reason_reaction;
                return R.string.projects_report_reason_inappropriate;
            case "other":      return R.string.projects_report_reason_other;
            case "profile":    return R.string.projects_report_reason_profile;
            default:           return R.string.projects_report_reason_other;
        }
    }

    /** The reason label for a report notice, using the player labels. 0 for an unknown reason. */
    static int noticeReason(String reason) {
        // Returning 0 here keeps the null away from the string switch below.
        if (reason == null) return 0;
        switch (reason) {
            // Only these seven reasons resolve, always with the player wording. "voice" therefore
            // returns 0 even though reasonLabel knows it, and "name" gives the player label, not
            // the crew one.
            case "harassment": case "spam": case "scam": case "name":
            case "inappropriate": case "other": case "profile":
                return reasonLabel(Reports.Target.PLAYER, reason);
            default:           return 0;
        }
    }

    // The sheet without a share subject.
    private static void show(FragmentActivity a, Reports.Target target, SocialModel.Profile viol,
                             SocialModel.TeamSummary crew, String title, String viaTag,
                             ChatMessage message, List<ChatMessage> window,
                             SocialModel.Plan plan, String viaSurfaced, Object[] reactionParts) {
        // Every entry point except share goes through here with no share parts.
        show(a, target, viol, crew, title, viaTag, message, window, plan, viaSurfaced,
                reactionParts, null);
    }

    /** {@code reactionParts} = {@code {viewer, shareId, emoji}} for reactions;
     *  {@code shareParts} = {@code {clientShareId, mode, title, frameThumb}} for shares;
     *  null otherwise. */
    private static void show(FragmentActivity a, Reports.Target target, SocialModel.Profile viol,
                             SocialModel.TeamSummary crew, String title, String viaTag,
                             ChatMessage message, List<ChatMessage> window,
                             SocialModel.Plan plan, String viaSurfaced,
                             Object[] reactionParts, Object[] shareParts) {
        // Density converts dp to pixels throughout. At a density of 2.75, for example, the 20dp
        // side padding becomes Math.round(55.0) = 55 px.
        float d = a.getResources().getDisplayMetrics().density;

        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Math.round(20 * d), Math.round(8 * d), Math.round(20 * d), Math.round(4 * d));

        // The subject header — identifies what is being reported.
        LinearLayout head = new LinearLayout(a);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        // A crew mark takes precedence over an avatar. The crew entry points all pass a null
        // violator, so in practice only one branch applies.
        if (crew != null) {
            CrewMarkView mark = new CrewMarkView(a);
            mark.setLook(crew.emblem, crew.color, crew.frame);
            int mSize = Math.round(36 * d);
            head.addView(mark, new LinearLayout.LayoutParams(mSize, mSize));
        } else if (viol != null) {
            AvatarView av = new AvatarView(a);
            av.setProfile(viol);
            av.setSurfaceColor(ContextCompat.getColor(a, R.color.projects_obsidian_800));
            int aSize = Math.round(36 * d);
            head.addView(av, new LinearLayout.LayoutParams(aSize, aSize));
        }
        LinearLayout headText = new LinearLayout(a);
        headText.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(a);
        name.setText(title);
        name.setTextSize(16);
        name.setTextColor(ContextCompat.getColor(a, R.color.projects_bone_100));
        // Font loading can throw if the font resource fails; the exception is swallowed and the
        // default typeface stays.
        try { name.setTypeface(ResourcesCompat.getFont(a, R.font.figtree_semibold)); }
        catch (RuntimeException ignored) {}
        headText.addView(name);
        // Only message, plan and reaction subjects get a preview line. Players and crews show just
        // the title, and shares get their own subject line below.
        if (message != null || plan != null || reactionParts != null) {
            // The quoted-content preview — the specific message or plan filed. Up to three
            // lines + ellipsis: a pasted wall of text must not blow the sheet out.
            TextView preview = new TextView(a);
            String text = "";
            // Assignment order matters: the plan text is set first, a message overwrites it, and a
            // reaction overwrites both. Only one of these subjects is passed in practice.
            if (plan != null) {
                text = a.getString(R.string.projects_report_plan,
                        PlanViews.when(a, plan.at, SocialService.nowSeconds()));
            }
            if (message != null) {
                // A sticker's report preview stays factual text.
                text = message.isSticker()
                        ? a.getString(R.string.projects_stickers_unknown) : message.text;
            }
            // A reaction report quotes its emoji.
            if (reactionParts != null) {
                // Index 2 of the reaction parts is the emoji, cast back to String.
                text = a.getString(R.string.projects_report_reaction, (String) reactionParts[2]);
            } else if (message == null) {
                // The plan note is appended only when there is neither a reaction nor a message.
                // For example, a plan whose note is "bring snacks" shows the when line, then a
                // line break, then "bring snacks".
                if (plan != null && plan.note != null) text = text + "\n" + plan.note;
            }
            preview.setText(text);
            preview.setTextSize(13);
            preview.setMaxLines(3);
            preview.setEllipsize(TextUtils.TruncateAt.END);
            preview.setTextColor(ContextCompat.getColor(a, R.color.projects_ash_400));
            headText.addView(preview);
        }
        // Shares skip the preview above and get a fixed subject line in its place.
        if (shareParts != null) {
            // A share report names the stream as its subject.
            TextView quote = new TextView(a);
            quote.setText(R.string.projects_stream_report_subject);
            quote.setTextSize(13);
            quote.setTextColor(ContextCompat.getColor(a, R.color.projects_ash_400));
            headText.addView(quote);
        }
        // Zero width with weight 1 makes the text column take whatever width is left beside the
        // 36dp mark or avatar, so long titles wrap instead of pushing off the sheet.
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        textLp.setMarginStart(Math.round(12 * d));
        head.addView(headText, textLp);
        col.addView(head);

        // The frame being reported — the thumbnail captured when the viewer opened the sheet.
        if (shareParts != null && shareParts[3] instanceof Bitmap) {
            ImageView frame = new ImageView(a);
            frame.setImageBitmap((Bitmap) shareParts[3]);
            frame.setScaleType(ImageView.ScaleType.FIT_CENTER);
            frame.setAdjustViewBounds(true);
            // With adjustViewBounds set, the 140dp max height scales the bitmap down while keeping
            // its aspect ratio.
            frame.setMaxHeight(Math.round(140 * d));
            frame.setContentDescription(a.getString(R.string.projects_stream_report_frame));
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(8 * d);
            bg.setColor(ContextCompat.getColor(a, R.color.projects_obsidian_800));
            frame.setBackground(bg);
            // Clipping to the outline makes the bitmap's corners follow the 8dp rounded
            // background.
            frame.setClipToOutline(true);
            LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            flp.topMargin = Math.round(12 * d);
            col.addView(frame, flp);
        }

        // The reason picker — single-choice radios.
        TextView reasonLabel = new TextView(a);
        reasonLabel.setText(R.string.projects_report_why);
        reasonLabel.setTextSize(13);
        reasonLabel.setTextColor(ContextCompat.getColor(a, R.color.projects_ash_300));
        reasonLabel.setPadding(0, Math.round(16 * d), 0, Math.round(2 * d));
        try { reasonLabel.setTypeface(ResourcesCompat.getFont(a, R.font.figtree_semibold)); }
        catch (RuntimeException ignored) {}
        col.addView(reasonLabel);

        RadioGroup radios = new RadioGroup(a);
        radios.setOrientation(RadioGroup.VERTICAL);
        // The radios appear in the order of this list. Each radio keeps its reason key in its tag,
        // and the send handler reads it back from there.
        List<String> reasons = Reports.reasons(target);
        // Gold radios: checked and unchecked states must read apart.
        ColorStateList gold = new ColorStateList(
                new int[][] { { android.R.attr.state_checked }, {} },
                new int[] { ContextCompat.getColor(a, R.color.projects_gold_400),
                        ContextCompat.getColor(a, R.color.projects_ash_400) });
        for (int i = 0; i < reasons.size(); i++) {
            RadioButton rb = new RadioButton(a);
            // Generated ids let the RadioGroup track the checked radio; without unique ids, single
            // choice and getCheckedRadioButtonId would not work.
            rb.setId(View.generateViewId());
            rb.setTag(reasons.get(i));
            // Only a Discover crew report relabels the "name" reason; every other radio takes its
            // label from reasonLabel.
            rb.setText(VIA_DISCOVER.equals(viaSurfaced) && "name".equals(reasons.get(i))
                    ? R.string.projects_discover_report_reason : reasonLabel(target, reasons.get(i)));
            rb.setTextSize(15);
            rb.setTextColor(ContextCompat.getColor(a, R.color.projects_bone_100));
            rb.setMinHeight(Math.round(46 * d));
            rb.setButtonTintList(gold);
            radios.addView(rb, new RadioGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        col.addView(radios);

        // The optional note (cap 200).
        TextView noteLabel = new TextView(a);
        noteLabel.setText(R.string.projects_report_note);
        noteLabel.setTextSize(13);
        noteLabel.setTextColor(ContextCompat.getColor(a, R.color.projects_ash_300));
        noteLabel.setPadding(0, Math.round(12 * d), 0, Math.round(6 * d));
        col.addView(noteLabel);

        EditText note = new EditText(a);
        note.setBackgroundResource(R.drawable.projects_input);
        note.setHint(R.string.projects_report_note_hint);
        note.setHintTextColor(ContextCompat.getColor(a, R.color.projects_obsidian_600));
        note.setTextColor(ContextCompat.getColor(a, R.color.projects_bone_100));
        note.setTextSize(15);
        note.setMinHeight(Math.round(48 * d));
        note.setMaxLines(4);
        note.setPadding(Math.round(12 * d), Math.round(10 * d), Math.round(12 * d), Math.round(10 * d));
        // The filter counts UTF-16 chars, and so does the counter. So 100 emoji outside the BMP
        // fill the cap and the counter reads 200/200.
        note.setFilters(new InputFilter[] { new InputFilter.LengthFilter(200) });
        note.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        col.addView(note, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Note hint: live length counter right, the help line left — so the cap never hits
        // as a sudden error mid-thought. Counted in UTF-16 chars, like the filter.
        LinearLayout noteRow = new LinearLayout(a);
        noteRow.setOrientation(LinearLayout.HORIZONTAL);
        noteRow.setPadding(0, Math.round(4 * d), 0, 0);
        TextView noteHelp = new TextView(a);
        noteHelp.setText(R.string.projects_report_note_help);
        noteHelp.setTextSize(12);
        noteHelp.setTextColor(ContextCompat.getColor(a, R.color.projects_ash_400));
        noteRow.addView(noteHelp, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView count = new TextView(a);
        count.setTextSize(12);
        count.setGravity(Gravity.END);
        count.setTextColor(ContextCompat.getColor(a, R.color.projects_ash_400));
        // The counter starts at 0/200 before any typing; after that the watcher refreshes it.
        count.setText(a.getString(R.string.projects_crew_count, 0, 200));
        noteRow.addView(count, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        col.addView(noteRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        note.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a2) {}
            @Override public void onTextChanged(CharSequence s, int i, int a2, int c) {}
            // afterTextChanged runs after the filter has applied, so s.length() never exceeds 200.
            @Override public void afterTextChanged(Editable s) {
                count.setText(a.getString(R.string.projects_crew_count,
                        s.length(), 200));
            }
        });

        // The optional block — only where the target offers it and a violator is known.
        CheckBox block = new CheckBox(a);
        if (Reports.offersBlock(target) && viol != null) {
            block.setText(R.string.projects_report_block);
            block.setTextSize(15);
            block.setTextColor(ContextCompat.getColor(a, R.color.projects_bone_100));
            block.setMinHeight(Math.round(48 * d));
            block.setButtonTintList(gold);
            block.setChecked(false);
            LinearLayout.LayoutParams bLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bLp.topMargin = Math.round(4 * d);
            col.addView(block, bLp);
        }

        // The quiet privacy line.
        TextView quiet = new TextView(a);
        quiet.setText(R.string.projects_report_private);
        quiet.setTextSize(13);
        quiet.setTextColor(ContextCompat.getColor(a, R.color.projects_ash_400));
        quiet.setPadding(0, Math.round(10 * d), 0, Math.round(4 * d));
        col.addView(quiet);

        ScrollView scroll = new ScrollView(a);
        scroll.addView(col);

        // The positive button gets a null listener here, so the real click handler is attached
        // after show. A click then no longer dismisses the dialog on its own, which lets it stay
        // open when sending fails.
        AlertDialog dialog = new AlertDialog.Builder(a)
                .setTitle(target == Reports.Target.CREW
                        ? R.string.projects_report_crew : R.string.projects_report)
                .setView(scroll)
                .setPositiveButton(R.string.projects_report_send, null)
                .setNegativeButton(R.string.projects_social_cancel, null)
                .create();

        // AlertDialog buttons exist only once the dialog is showing, so the send button is looked
        // up and wired in this listener.
        dialog.setOnShowListener(di -> {
            Button send = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            send.setEnabled(false); // locked until a reason is chosen
            radios.setOnCheckedChangeListener((group, checkedId) -> {
                // A checkedId of -1 means the group was cleared, which locks the send button
                // again.
                send.setEnabled(checkedId != -1);
                View picked = group.findViewById(checkedId);
                if (picked != null) Haptics.perform(picked, HapticMap.Kind.TOGGLE_ON);
            });
            send.setOnClickListener(v -> {
                View picked = radios.findViewById(radios.getCheckedRadioButtonId());
                // Guards against a click with no radio checked; findViewById returns null for the
                // -1 id.
                if (picked == null) return;
                String reason = (String) picked.getTag();
                boolean withBlock = block.getParent() != null && block.isChecked();
                SocialModel.Profile blockee = viol;

                JsonObject body;
                // The default branch covers PLAYER and any target not listed below. It reads
                // viol.id, so these targets need a non-null violator.
                switch (target) {
                    default:
                        body = Reports.player(viol.id, reason, note.getText().toString(), withBlock);
                        break;
                    case SHARE:
                        body = Reports.share(viol.id, (String) shareParts[0], (Integer) shareParts[1],
                                (String) shareParts[2], reason, note.getText().toString(), withBlock);
                        break;
                    case REACTION:
                        body = Reports.reaction(viol.id, (String) reactionParts[0],
                                (Long) reactionParts[1], (String) reactionParts[2], reason,
                                note.getText().toString(), withBlock);
                        break;
                    case CREW:
                        // Crew bodies are chosen three ways: VIA_DISCOVER gives crewFromDiscover,
                        // any other non-null viaSurfaced gives crewFromTag, and otherwise
                        // Reports.crew with viaTag. None of the three passes the block flag.
                        body = VIA_DISCOVER.equals(viaSurfaced)
                                ? Reports.crewFromDiscover(crew.id, reason,
                                note.getText().toString())
                                : viaSurfaced != null
                                ? Reports.crewFromTag(crew.id, viaSurfaced, reason,
                                note.getText().toString())
                                : Reports.crew(crew.id, viaTag, reason, note.getText().toString());
                        break;
                    case MESSAGE:
                        // The quoted message is resolved at send time, not when the dialog opens.
                        body = Reports.message(message, window, quotedOf(a, message), reason,
                                note.getText().toString(), withBlock);
                        break;
                    case PLAN:
                        // The plan body takes the owner as violator and adds the plan's crew and
                        // id.
                        body = Reports.planMaker(viol.id, plan.crew, plan.id, reason,
                                note.getText().toString(), withBlock);
                        break;
                }

                // Disabling the button while the request is in flight stops repeat taps from
                // filing duplicate reports.
                send.setEnabled(false);
                // The violator is passed for blocking only when the box was added and ticked;
                // otherwise null goes through.
                SocialService.get(a).report(body, !withBlock ? null : blockee,
                        new SocialService.Result<JsonObject>() {
                            @Override public void ok(JsonObject f) {
                                Haptics.confirm(send);
                                dialog.dismiss();
                                SocialUi.toast(a, a.getString(R.string.projects_report_sent));
                            }

                            @Override public void failed(SocialProblem err) {
                                // The dialog stays open so the reporter may correct and resend.
                                send.setEnabled(true);
                                Haptics.reject(send);
                                // A rate-limited failure gets its own message, and every other
                                // failure uses the shared problem text.
                                String msg = err.kind == SocialProblem.Kind.RATE_LIMITED
                                        ? a.getString(R.string.projects_report_rate)
                                        : SocialUi.problemText(a, err);
                                SocialUi.toast(a, msg);
                            }
                        });
            });
        });
        // Showing the dialog fires the OnShowListener above, which locks and wires the send
        // button.
        dialog.show();
    }
}
