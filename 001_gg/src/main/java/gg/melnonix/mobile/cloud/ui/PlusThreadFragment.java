/*
 * Shows one contact's message thread, lets the user reply, and lets them hand the conversation
 * back during a handoff. The thread loads when the screen starts and reloads every ten seconds
 * while resumed. Each successful load stores the page in mPage, passes its lines to the Lines
 * adapter, marks the newest line read, and re-renders the top strip and the composer. The
 * composer's enabled state and note come from mPage, mSending and mError, so each change to those
 * is followed by a composer() call. Tapped-open hidden lines are kept as adapter positions in a
 * set that the fragment and the adapter share.
 */
package gg.melnonix.mobile.cloud.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.CloudModel;
import gg.melnonix.mobile.cloud.CloudProblem;
import gg.melnonix.mobile.cloud.CloudService;
import gg.melnonix.mobile.cloud.CloudWords;
import gg.melnonix.mobile.ui.Haptics;
import gg.melnonix.mobile.ui.Press;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * One Plus contact, open. Your lines and the assistant's sit right, theirs
 * left, with the time beneath the last line of each run. A hidden line stays
 * folded until it is tapped open.
 */
public final class PlusThreadFragment extends CloudScreen {
    public static final String TAG = "ProjectsPlusThreadFragment";
    /**
     * Argument key for the contact name; name() reads it on every call and falls back to an empty
     * string when the arguments or the key are absent.
     */
    public static final String ARG_NAME = "gg.melnonix.mobile.cloud.NAME";

    /**
     * Gap between automatic reloads; mRefresh reposts itself with this delay, so there is one
     * reload roughly every ten seconds while resumed.
     */
    private static final long REFRESH_MS = 10_000L;

    private final Lines mAdapter = new Lines();
    /**
     * Adapter positions of hidden lines the user has tapped open; Lines.set() remaps them whenever
     * the list is replaced, and add() leaves them unchanged.
     */
    private final Set<Integer> mUnfolded = new HashSet<>();

    private LinearLayout mStrip;
    private RecyclerView mList;
    private EditText mInput;
    private ImageButton mSend;
    private TextView mNote;
    private View mComposer;

    /**
     * Stays null until the first successful load; while it is null the composer is hidden and no
     * note is shown.
     */
    private CloudModel.InboxPage mPage;
    private boolean mSending;
    /**
     * True only when a load fails before any page has arrived, which makes strip() show the
     * offline warning.
     */
    private boolean mFailed;
    /**
     * Message from the last failed send or from the local marker check; any edit to the draft
     * clears it.
     */
    private String mError;
    /**
     * Key of the last state strip() drew, so that unchanged state does not rebuild the strip's
     * views.
     */
    private String mStripShown = "";

    public PlusThreadFragment() {
        super(R.layout.fragment_projects_cloud_stream);
    }

    private String name() {
        String n = getArguments() == null ? null : getArguments().getString(ARG_NAME);
        return n == null ? "" : n;
    }

    @Override
    protected void created(View root) {
        mHeader.setTitle(name());
        mStrip = root.findViewById(R.id.projects_cloud_stream_top);
        // A new view starts with an empty strip, so the next render must fill it.
        mStripShown = "";
        mList = root.findViewById(R.id.projects_cloud_stream_list);
        mInput = root.findViewById(R.id.projects_cloud_stream_input);
        mSend = root.findViewById(R.id.projects_cloud_stream_send);
        mNote = root.findViewById(R.id.projects_cloud_stream_note);
        mComposer = root.findViewById(R.id.projects_cloud_stream_composer);

        LinearLayoutManager layout = new LinearLayoutManager(root.getContext());
        // Stacking from the end keeps a short thread pinned to the bottom, next to the composer.
        layout.setStackFromEnd(true);
        mList.setLayoutManager(layout);
        // With no item animator, the full refreshes from notifyDataSetChanged redraw in place
        // without cross-fades.
        mList.setItemAnimator(null);
        mList.setAdapter(mAdapter);

        mInput.setHint(getString(R.string.projects_plus_inbox_reply));
        mInput.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Limits typed text to 200 characters; the server can still reject text, and reply() maps
        // that to the too-long note.
        mInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        mSend.setContentDescription(getString(R.string.projects_plus_inbox_send));
        Press.attach(mSend, Press.Style.ICON);

        mSend.setOnClickListener(v -> reply());
        // Only the IME send action sends; returning false for any other action leaves the default
        // editor handling in place.
        mInput.setOnEditorActionListener((tv, id, e) -> {
            if (id == EditorInfo.IME_ACTION_SEND) {
                reply();
                return true;
            }
            return false;
        });
        mInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            @Override
            public void onTextChanged(CharSequence s, int a, int b, int c) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An edit clears the stale error so the note falls back to its normal hint;
                // composer() then re-checks whether the new draft enables Send.
                mError = null;
                composer();
            }
        });
    }

    @Override
    protected void started() {
        load();
    }

    @Override
    public void onResume() {
        super.onResume();
        View v = getView();
        if (v != null) {
            // The first refresh is posted here and removed in onPause, so no reload runs while the
            // screen is paused; mRefresh keeps the chain going after this.
            v.postDelayed(mRefresh, REFRESH_MS);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        View v = getView();
        if (v != null) {
            v.removeCallbacks(mRefresh);
        }
    }

    /**
     * Reloads, then reposts itself on the view's handler; once getView() returns null the chain
     * stops.
     */
    private final Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            load();
            View v = getView();
            if (v != null) {
                v.postDelayed(this, REFRESH_MS);
            }
        }
    };

    private void load() {
        CloudModel.Account account = account();
        if (account == null) {
            return;
        }
        // Fetches the thread asynchronously; the callback may arrive after the view is gone, which
        // is why it checks alive() before touching views.
        mService.thread(account.id, name(), new CloudService.Result<CloudModel.InboxPage>() {
            @Override
            public void ok(CloudModel.InboxPage page) {
                // grew is true for the first page or when the line count changes, and only then
                // does the list jump to the bottom, so a refresh with an unchanged count leaves
                // the user's scroll position alone.
                boolean grew = mPage == null
                        || page.lines.size() != mPage.lines.size();
                // The page is stored and the failure flag cleared even when the view is gone, so
                // the next render starts from current data.
                mPage = page;
                mFailed = false;
                if (!alive()) {
                    return;
                }
                mAdapter.set(page.lines);
                if (grew) {
                    // Math.max guards an empty thread: zero items would give -1, and the clamp
                    // makes it 0.
                    mList.scrollToPosition(Math.max(0, mAdapter.getItemCount() - 1));
                }
                if (!page.lines.isEmpty()) {
                    // Marks the thread read up to the at value of the last line in the page.
                    mService.markRead(account.id, name(),
                            page.lines.get(page.lines.size() - 1).at);
                }
                render();
            }

            @Override
            public void failed(CloudProblem problem) {
                // A failed refresh after an earlier success keeps the old page and shows no
                // warning; the flag is raised only when nothing has loaded yet.
                mFailed = mPage == null;
                if (alive()) {
                    render();
                }
            }
        });
    }

    @Override
    protected void render() {
        CloudModel.Account account = account();
        if (account != null) {
            mHeader.setCaption(account.name);
        }
        strip();
        composer();
    }

    private void strip() {
        // For example, with mFailed false, handoffUntil 500 and now 400, the key is "false|500";
        // once now passes 500 it becomes "false|0" and the strip is rebuilt empty.
        long now = mService.nowSeconds();
        Long until = mPage == null ? null : mPage.handoffUntil;
        boolean afk = until != null && until > now;
        String key = mFailed + "|" + (afk ? until : 0);
        if (key.equals(mStripShown)) {
            return;
        }
        mStripShown = key;
        mStrip.removeAllViews();

        Context c = ctx();
        // The offline warning takes precedence and is the only view added when it shows.
        if (mFailed) {
            mStrip.addView(CloudUi.notice(c, R.drawable.projects_ic_warning_circle, R.color.projects_gold_300,
                    getString(R.string.projects_cloud_error_host_offline)));
            return;
        }
        // During an active handoff the strip shows the remaining time and a button that calls
        // handBack(); otherwise it stays empty after removeAllViews().
        if (afk) {
            mStrip.addView(CloudUi.notice(c, R.drawable.projects_ic_moon, R.color.projects_gold_300,
                    getString(R.string.projects_plus_inbox_quiet, CloudWords.until(c, until, now))));
            View back = CloudUi.textButton(c,
                    getString(R.string.projects_plus_inbox_hand_back),
                    v -> handBack(v));
            mStrip.addView(back, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            return;
        }
    }

    private void composer() {
        // The input and the Send button are usable only when the page allows replies and no send
        // is in flight; Send also needs a non-blank trimmed draft and is drawn at half opacity
        // while disabled.
        CloudModel.InboxPage page = mPage;
        boolean open = page != null && page.canReply;
        mComposer.setVisibility(page == null ? View.GONE : View.VISIBLE);
        mInput.setEnabled(open && !mSending);
        String draft = mInput.getText().toString().trim();
        mSend.setEnabled(open && !mSending && !draft.isEmpty());
        mSend.setAlpha(mSend.isEnabled() ? 1f : 0.5f);

        // Note priority: cannot reply, then the send error in the warning colour, then nothing
        // during an active handoff, else the hint about the first message.
        String note;
        int color = R.color.projects_ash_400;
        if (page == null) {
            note = null;
        } else if (!open) {
            note = getString(R.string.projects_plus_inbox_cannot);
        } else if (mError != null) {
            note = mError;
            color = R.color.projects_flare_400;
        } else if (page.handoffUntil != null && page.handoffUntil > mService.nowSeconds()) {
            note = null;
        } else {
            note = getString(R.string.projects_plus_inbox_first);
        }
        mNote.setText(note);
        mNote.setTextColor(CloudUi.color(ctx(), color));
        mNote.setVisibility(note == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Sends the trimmed draft; it returns early with no account, an empty draft, or a send already
     * in flight.
     */
    private void reply() {
        CloudModel.Account account = account();
        String text = mInput.getText().toString().trim();
        if (account == null || text.isEmpty() || mSending) {
            return;
        }
        // A draft containing the marker is refused locally with a haptic and a note, and nothing
        // goes to the service.
        if (text.contains("[AFK+]")) {
            mError = getString(R.string.projects_plus_inbox_marker);
            Haptics.reject(mSend);
            composer();
            return;
        }
        // Setting mSending and calling composer() before the call disables the input and the
        // button, which blocks a second send until a callback resets the flag.
        mSending = true;
        composer();
        mService.reply(account.id, name(), text, new CloudService.Result<CloudModel.InboxLine>() {
            @Override
            public void ok(CloudModel.InboxLine line) {
                // The flag is cleared before the alive() check so that the fragment's state is
                // right even when the view is gone.
                mSending = false;
                if (!alive()) {
                    return;
                }
                Haptics.confirm(mSend);
                // Clearing the field fires afterTextChanged, which drops mError and refreshes the
                // composer.
                mInput.setText("");
                // The sent line shows at once; the following load() replaces the list with the
                // server's copy, whose count differs from the stored page, so it scrolls to the
                // bottom again.
                mAdapter.add(line);
                mList.scrollToPosition(mAdapter.getItemCount() - 1);
                load();
            }

            @Override
            public void failed(CloudProblem problem) {
                mSending = false;
                if (!alive()) {
                    return;
                }
                Haptics.reject(mSend);
                // not_contacted maps to the cannot-reply note; text_rejected is split by reason
                // into length, marker, or generic rejection; any other problem uses CloudWords'
                // shared wording.
                if (problem.is("not_contacted")) {
                    mError = getString(R.string.projects_plus_inbox_cannot);
                } else if (problem.is("text_rejected")) {
                    String reason = problem.reason();
                    mError = getString("length".equals(reason) ? R.string.projects_plus_inbox_too_long
                            : "marker".equals(reason) ? R.string.projects_plus_inbox_marker
                            : R.string.projects_plus_inbox_rejected);
                } else {
                    mError = CloudWords.problem(ctx(), problem);
                }
                composer();
            }
        });
    }

    private void handBack(View from) {
        CloudModel.Account account = account();
        if (account == null) {
            return;
        }
        // On success the thread reloads so that the strip reflects the ended handoff; a failure
        // goes to the base class's problem() anchored at the tapped button.
        mService.handBack(account.id, name(), new CloudService.Result<Void>() {
            @Override
            public void ok(Void value) {
                if (!alive()) {
                    return;
                }
                Haptics.confirm(from);
                load();
            }

            @Override
            public void failed(CloudProblem problem) {
                if (alive()) {
                    problem(problem, from);
                }
            }
        });
    }

    /**
     * The position of the first line in lines with the same sender, time and text, or -1.
     */
    private static int indexOf(List<CloudModel.InboxLine> lines, CloudModel.InboxLine line) {
        for (int i = 0; i < lines.size(); i++) {
            CloudModel.InboxLine l = lines.get(i);
            // Compares field values rather than references, so a line held from the old page
            // matches its counterpart in a new page; two lines with equal at, from and text both
            // map to the first.
            if (l.at == line.at && Objects.equals(l.from, line.from)
                    && Objects.equals(l.text, line.text)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Holds the displayed lines and builds chat bubbles; it reads and writes mUnfolded from the
     * enclosing fragment.
     */
    private final class Lines extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<CloudModel.InboxLine> mLines = new ArrayList<>();

        void set(List<CloudModel.InboxLine> lines) {
            Set<Integer> kept = new HashSet<>();
            for (int p : mUnfolded) {
                // An unfolded position beyond the old list is dropped; otherwise the old line is
                // looked up in the new list. For example, if position 2 was open and that line now
                // sits at index 0, the set becomes {0}, and a line no longer present falls out.
                int q = p < mLines.size() ? indexOf(lines, mLines.get(p)) : -1;
                if (q >= 0) {
                    kept.add(q);
                }
            }
            mUnfolded.clear();
            mUnfolded.addAll(kept);
            mLines.clear();
            mLines.addAll(lines);
            notifyDataSetChanged();
        }

        void add(CloudModel.InboxLine line) {
            // Appending at the end shifts no existing position, so mUnfolded needs no remapping
            // here.
            mLines.add(line);
            notifyItemInserted(mLines.size() - 1);
        }

        @Override
        public int getItemCount() {
            return mLines.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context c = parent.getContext();
            // Each cell holds three children in a fixed order, sender label, bubble text and time,
            // and onBindViewHolder fetches them by index 0, 1 and 2, so the order must not change.
            LinearLayout cell = new LinearLayout(c);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setPadding(0, CloudUi.dp(c, 3), 0, CloudUi.dp(c, 3));

            // Who said this, small, where stacked lines need telling apart.
            TextView who = CloudUi.text(c, "", 11.5f, R.color.projects_ash_400, true);
            who.setPadding(CloudUi.dp(c, 6), 0, CloudUi.dp(c, 6), CloudUi.dp(c, 2));
            cell.addView(who, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            TextView text = CloudUi.text(c, "", 15f, R.color.projects_bone_100, false);
            text.setLineSpacing(0f, 1.12f);
            text.setPadding(CloudUi.dp(c, 12), CloudUi.dp(c, 8), CloudUi.dp(c, 12), CloudUi.dp(c, 8));
            // The bubble width is capped at 74% of the smaller of the screen width and the column
            // maximum; for example, a 1080 px screen with a 720 px column gives round(532.8) = 533
            // px.
            text.setMaxWidth(Math.round(Math.min(c.getResources().getDisplayMetrics().widthPixels,
                    c.getResources().getDimensionPixelSize(R.dimen.projects_column_max)) * 0.74f));
            cell.addView(text, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            TextView when = CloudUi.time(c, 11.5f, R.color.projects_ash_400);
            when.setPadding(CloudUi.dp(c, 6), CloudUi.dp(c, 2), CloudUi.dp(c, 6), 0);
            cell.addView(when, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            cell.setLayoutParams(new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the cell.
            return new RecyclerView.ViewHolder(cell) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            CloudModel.InboxLine line = mLines.get(position);
            Context c = holder.itemView.getContext();
            LinearLayout cell = (LinearLayout) holder.itemView;
            TextView who = (TextView) cell.getChildAt(0);
            TextView text = (TextView) cell.getChildAt(1);
            TextView when = (TextView) cell.getChildAt(2);

            // Lines from "them" align to the start; your lines and the assistant's align to the
            // end.
            boolean them = "them".equals(line.from);
            cell.setGravity(them ? Gravity.START : Gravity.END);

            // A run is a stretch of consecutive lines from the same sender; a line starts one when
            // it is first or its sender differs from the previous line's.
            boolean startsRun = position == 0 || !mLines.get(position - 1).from.equals(line.from);
            // The assistant's and your lines are labelled; theirs are not.
            String author = "bot".equals(line.from) ? c.getString(R.string.projects_plus_inbox_assistant)
                    : "you".equals(line.from) ? c.getString(R.string.projects_plus_inbox_you) : null;
            who.setText(author);
            who.setVisibility(author != null && startsRun ? View.VISIBLE : View.GONE);

            float r = CloudUi.dp(c, 14);
            float tail = CloudUi.dp(c, 5);
            GradientDrawable bubble = new GradientDrawable();
            // GradientDrawable radii go in pairs for top-left, top-right, bottom-right and
            // bottom-left; the corner nearest the sender's side is tight except on a run's first
            // line, and the bottom corner on that side is always tight.
            bubble.setCornerRadii(them
                    ? new float[]{startsRun ? r : tail, startsRun ? r : tail, r, r, r, r, tail, tail}
                    : new float[]{r, r, startsRun ? r : tail, startsRun ? r : tail, tail, tail, r, r});
            bubble.setColor(CloudUi.color(c, "you".equals(line.from) ? R.color.projects_chat_mine
                    : "bot".equals(line.from) ? R.color.projects_obsidian_700 : R.color.projects_chat_theirs));
            // Only your own bubbles get an outline.
            if ("you".equals(line.from)) {
                bubble.setStroke(Math.max(1, CloudUi.dp(c, 1)), CloudUi.color(c, R.color.projects_chat_mine_edge));
            }
            text.setBackground(bubble);

            // Unfolded lines are tracked by adapter position, and set() moves each tracked position
            // to where that line sits in the new list on each refresh.
            if (line.hidden && !mUnfolded.contains(position)) {
                // Hidden line: a dim label followed by an underlined link that unfolds it.
                String label = c.getString(R.string.projects_plus_inbox_hidden);
                String reveal = c.getString(R.string.projects_plus_inbox_show);
                SpannableString shown = new SpannableString(label + "  " + reveal);
                shown.setSpan(new ForegroundColorSpan(CloudUi.color(c, R.color.projects_bone_100)),
                        label.length() + 2, shown.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                shown.setSpan(new UnderlineSpan(), label.length() + 2, shown.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setText(shown);
                text.setTextColor(CloudUi.color(c, R.color.projects_ash_400));
                // The listener captures this bind's position; tapping records it as unfolded and
                // rebinds that row, which then takes the else branch and shows the full text.
                text.setOnClickListener(view -> {
                    mUnfolded.add(position);
                    notifyItemChanged(position);
                });
                text.setClickable(true);
            } else {
                text.setText(line.text);
                text.setTextColor(CloudUi.color(c, R.color.projects_bone_100));
                // Recycled views from folded rows would otherwise keep the unfold listener, so the
                // listener and clickability are cleared for plain lines.
                text.setOnClickListener(null);
                text.setClickable(false);
            }

            // The time shows only under the last line of a run, and the cell's top margin is 8 dp
            // before a new run and 0 within one.
            boolean endsRun = position == mLines.size() - 1
                    || !mLines.get(position + 1).from.equals(line.from);
            when.setText(CloudWords.clock(line.at));
            when.setVisibility(endsRun ? View.VISIBLE : View.GONE);

            ((RecyclerView.LayoutParams) cell.getLayoutParams()).topMargin =
                    startsRun ? CloudUi.dp(c, 8) : 0;
        }
    }
}
