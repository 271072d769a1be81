/*
 * Shows a live console feed for the current account. A watch opened in started() and closed in
 * onPause() delivers lines through the LiveListener callbacks. The Lines adapter keeps those lines
 * in mAll and projects them through the kind chips and the search query into mItems. When the top
 * "load earlier" row is tapped, older history is fetched with logs() and spliced in by prepend(),
 * which keeps the scroll position. The strip above the list holds a status line refreshed by
 * tick(), the chips, search and bars that kinds() builds only when the account has console kinds,
 * and a notice giving the reason when the feed is read-only; the bottom composer sends one line at
 * a time, and only while the account is in game.
 */
package gg.melnonix.mobile.cloud.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.CloudEdit;
import gg.melnonix.mobile.cloud.CloudModel;
import gg.melnonix.mobile.cloud.CloudProblem;
import gg.melnonix.mobile.cloud.CloudService;
import gg.melnonix.mobile.cloud.CloudStatus;
import gg.melnonix.mobile.cloud.CloudText;
import gg.melnonix.mobile.cloud.CloudWords;
import gg.melnonix.mobile.cloud.console.Bars;
import gg.melnonix.mobile.cloud.console.ConsoleKinds;
import gg.melnonix.mobile.cloud.console.ConsoleShare;
import gg.melnonix.mobile.cloud.console.ConsoleViews;
import gg.melnonix.mobile.cloud.inventory.CloudInventoryFragment;
import gg.melnonix.mobile.ui.Haptics;
import gg.melnonix.mobile.ui.PixelSprites;
import gg.melnonix.mobile.ui.Press;

import java.util.ArrayList;
import java.util.List;

/**
 * Console — what the server is saying. Lines arrive while the screen is
 * foreground, over the live channel; older history is fetched from Logs on
 * demand ("Load earlier" prepends it). A line is one row: clock, text, and a
 * tone by kind. Lines that point at the inventory offer an Inventory action.
 * A composer at the bottom sends a line while the account is in game. Missed
 * lines show as "N earlier lines skipped".
 */
public final class CloudConsoleFragment extends CloudScreen
        implements CloudService.LiveListener, ConsoleShare.Host {

	public static final String TAG = "ProjectsCloudConsoleFragment";

	/**
	 * These values are both the RecyclerView view types and the Item.type tags, so
	 * onCreateViewHolder and onBindViewHolder switch on the same numbers that the adapter stores.
	 */
	private static final int TYPE_EARLIER = 0;
	private static final int TYPE_LINE = 1;
	private static final int TYPE_SKIPPED = 2;
	/**
	 * Caps the size of mAll, counted in items rather than lines, so the "load earlier" row and any
	 * skipped markers count toward the 1500 as well.
	 */
	private static final int MAX_LINES = 1500;

	private LinearLayout mStrip;
	private RecyclerView mList;
	private LinearLayoutManager mLayout;
	private LinearLayout mEmpty;
	private TextView mJump;
	private EditText mInput;
	private ImageButton mSend;
	private TextView mNote;

	private ConsoleViews.Chips mChips;
	private ConsoleViews.Strip mBarsView;
	private EditText mSearch;
	private View mSearchRow;
	/**
	 * Index of the selected chip: 0 to 5 index ConsoleKinds.Filter values and 6 is the mentions
	 * chip (see shows()).
	 */
	private int mFilter;
	/**
	 * Whether the chips, search and bars are currently built; kinds() compares it with the
	 * account's feature flag to decide whether to rebuild.
	 */
	private boolean mKinds;
	/**
	 * Ensures the two header actions are added only once for the life of the fragment.
	 */
	private boolean mActionsAdded;
	private String mQuery = "";

	private CloudUi.StateLine mState;
	private LinearLayout mFilters;
	private LinearLayout mNotice;

	private CloudService.LiveHandle mLive;
	/**
	 * Starts as CONNECTING so that, before the first liveState() callback, empty() shows the
	 * connecting message rather than the empty one.
	 */
	private CloudService.Live mLiveState = CloudService.Live.CONNECTING;
	/**
	 * Assumed online until hostOnline() says otherwise; a LIVE state also sets it back to true.
	 */
	private boolean mHostOnline = true;
	/**
	 * Set when watch() returns no handle; notice() and empty() then show the no-host notice
	 * instead of any list placeholder.
	 */
	private boolean mNoHost;
	/**
	 * Key of the notice currently drawn, so notice() redraws only when the key changes; it is
	 * cleared in created() so a new view gets a fresh notice.
	 */
	private String mNoticeShown = "";

	private final Lines mAdapter = new Lines();
	private boolean mSending;
	private boolean mLoadingEarlier;
	/**
	 * Becomes true once a load of earlier history returns nothing older; after that, replace() and
	 * append() stop adding the "load earlier" row.
	 */
	private boolean mNoEarlier;

	/**
	 * Kept as one Runnable instance so removeCallbacks can cancel exactly the pending tick before
	 * a new one is posted.
	 */
	private final Runnable mTick = this::tick;

	/** Bytes of an export waiting for Android's "save as" picker; the picker's
	 * result callback writes them to the chosen document. */
	private byte[] mPendingSave;

	/**
	 * Registered in a field initializer, which meets the Activity Result API rule that
	 * registration happens before the fragment is created. The callback takes mPendingSave and
	 * clears it before checking the result. A cancelled picker therefore also drops the bytes, and
	 * it writes only when the result is OK, a URI came back and the fragment is still attached.
	 */
	private final ActivityResultLauncher<Intent> mSaveAs = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(), res -> {
				final byte[] bytes = mPendingSave;
				mPendingSave = null;
				final android.net.Uri uri = res.getData() == null ? null : res.getData().getData();
				if (res.getResultCode() == android.app.Activity.RESULT_OK && uri != null && bytes != null
						&& getContext() != null) {
					ConsoleShare.write(requireContext(), uri, bytes);
				}
			});

	public CloudConsoleFragment() {
		super(R.layout.fragment_projects_cloud_stream);
	}

	@Override
	protected void created(View view) {
		// Runs once per view. Every view reference is looked up here, and the strip's children are
		// added in order: state line, filter container, then notice.
		Context ctx = view.getContext();
		mHeader.setTitle(getString(R.string.projects_cloud_console));

		mStrip = view.findViewById(R.id.projects_cloud_stream_top);
		mList = view.findViewById(R.id.projects_cloud_stream_list);
		mEmpty = view.findViewById(R.id.projects_cloud_stream_empty);
		mJump = view.findViewById(R.id.projects_cloud_stream_jump);
		mInput = view.findViewById(R.id.projects_cloud_stream_input);
		mSend = view.findViewById(R.id.projects_cloud_stream_send);
		mNote = view.findViewById(R.id.projects_cloud_stream_note);

		mState = CloudUi.stateLine(ctx, 14f);
		mState.view.setPadding(CloudUi.dp(ctx, 8), CloudUi.dp(ctx, 4), CloudUi.dp(ctx, 8), CloudUi.dp(ctx, 6));
		mStrip.addView(mState.view, CloudUi.matchWrap());
		mFilters = new LinearLayout(ctx);
		mFilters.setOrientation(LinearLayout.VERTICAL);
		mFilters.setVisibility(View.GONE);
		mStrip.addView(mFilters, CloudUi.matchWrap());
		// Chips are cleared so that kinds() rebuilds them into the new mFilters, even if mKinds is
		// still true from an earlier view.
		mChips = null;
		mNotice = new LinearLayout(ctx);
		mNotice.setOrientation(LinearLayout.VERTICAL);
		mStrip.addView(mNotice, CloudUi.matchWrap());
		mNoticeShown = "";

		mLayout = new LinearLayoutManager(ctx);
		mLayout.setStackFromEnd(true);		/* newest lines sit at the bottom. */
		mList.setLayoutManager(mLayout);
		// With no item animator, inserts and full rebinds draw at once, so prepend() and append()
		// can rely on the scroll calls that follow them.
		mList.setItemAnimator(null);
		mList.setAdapter(mAdapter);
		// Hides the "new lines" jump button once the list can no longer scroll down, meaning the
		// user has reached the newest row.
		mList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				if (!recyclerView.canScrollVertically(1)) mJump.setVisibility(View.GONE);
			}
		});

		mJump.setText(getString(R.string.projects_cloud_console_new));
		Press.attach(mJump, Press.Style.BUTTON);
		mJump.setOnClickListener(v -> {
			mJump.setVisibility(View.GONE);
			if (mAdapter.getItemCount() > 0) mList.scrollToPosition(mAdapter.getItemCount() - 1);
		});

		mInput.setHint(getString(R.string.projects_cloud_console_input));
		// The composer accepts at most 256 characters; longer input is cut off by the filter
		// before send() ever sees it.
		mInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(256)});
		mSend.setContentDescription(getString(R.string.projects_cloud_console_send));
		Press.attach(mSend, Press.Style.ICON);
		mSend.setOnClickListener(v -> send());
		mInput.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_SEND) {
				send();
				return true;
			}
			return false;
		});
		// Each edit re-runs composer(), so the send button's enabled state and the note under the
		// input follow the text as it is typed.
		mInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				composer();
			}
		});
	}

	@Override
	protected void started() {
		// The watch is opened only when none is held, so repeated started() calls between pauses
		// do not open a second one; a null return means there is no host, which is recorded in
		// mNoHost.
		CloudModel.Account acct = account();
		if (acct != null) {
			mHeader.setCaption(acct.name);
			if (mLive == null) {
				mLive = mService.watch(acct.id, false, this);
				mNoHost = mLive == null;
			}
		}
		// kinds(), notice() and empty() run here as well as in render(), so the strip and the
		// placeholder reflect the current state as soon as the screen starts.
		kinds();
		notice();
		empty();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Closing the watch here pairs with started(): the screen only listens while it is in the
		// foreground. Removing mTick stops the status line from rescheduling itself in the
		// background.
		if (mLive != null) {
			mLive.close();
			mLive = null;
		}
		View root = getView();
		if (root != null) root.removeCallbacks(mTick);
	}

	@Override
	protected void render() {
		// Returns before touching any view when there is no account, so composer() and tick()
		// never run without one.
		CloudModel.Account acct = account();
		if (acct == null) return;
		mHeader.setCaption(acct.name);
		kinds();
		tick();
		composer();
		notice();
		empty();
	}

	private void kinds() {
		CloudModel.Account acct = account();
		// Rebuilds only when the feature flag changes, or when it is on but the chips are missing
		// (for example after a new view). For example, on first start with the feature off: now is
		// false, mKinds is false and !now is true, so it returns at once.
		boolean now = acct != null && acct.features.consoleKinds;
		if (now == mKinds && (mChips != null || !now)) return;
		mKinds = now;
		Context ctx = ctx();
		mFilters.removeAllViews();
		mChips = null;
		mBarsView = null;
		mSearch = null;
		mSearchRow = null;
		// Turning kinds off also clears the filter and the query, so filtering() becomes false and
		// refilter() points mItems back at mAll.
		if (!now) {
			mFilters.setVisibility(View.GONE);
			mFilter = 0;
			mQuery = "";
			mAdapter.refilter();
			return;			/* without kinds every line shows again. */
		}

		if (!mActionsAdded) {	/* registered once: kinds() re-runs on every render. */
			mActionsAdded = true;
			mHeader.addAction(R.drawable.projects_ic_magnifying_glass, R.string.projects_feat_console_search_open,
					v -> toggleSearch());
			mHeader.addAction(R.drawable.projects_ic_download_simple, R.string.projects_feat_console_export_open,
					v -> {
						CloudModel.Account a = account();	/* read at tap time. */
						if (a != null) ConsoleShare.open(this, a, lang());
					});
		}

		// The initial selection is mFilter, so a rebuild keeps the chosen chip. The callback
		// stores the new id, reprojects the list and updates the placeholder.
		mChips = new ConsoleViews.Chips(ctx, new CharSequence[]{
				getString(R.string.projects_feat_console_all),
				getString(R.string.projects_feat_console_chat),
				getString(R.string.projects_feat_console_private),
				getString(R.string.projects_feat_console_server),
				getString(R.string.projects_feat_console_mine),
				getString(R.string.projects_feat_console_connection),
				getString(R.string.projects_feat_console_mentions)}, mFilter, id -> {
			mFilter = id;
			mAdapter.refilter();
			empty();
		});
		/* The chip row's left edge is pulled out slightly to line up with the page. */
		LinearLayout.LayoutParams stripLp = CloudUi.matchWrap();
		stripLp.leftMargin = -CloudUi.dp(ctx, 4);
		mFilters.addView(mChips.view, stripLp);

		LinearLayout searchRow = new LinearLayout(ctx);
		searchRow.setOrientation(LinearLayout.HORIZONTAL);
		searchRow.setGravity(Gravity.CENTER_VERTICAL);
		EditText search = new EditText(ctx);
		search.setBackgroundResource(R.drawable.projects_input);
		search.setHint(getString(R.string.projects_feat_console_search));
		search.setHintTextColor(CloudUi.color(ctx, R.color.projects_ash_400));
		search.setTextColor(CloudUi.color(ctx, R.color.projects_bone_100));
		search.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
		search.setSingleLine(true);
		search.setMinHeight(CloudUi.dp(ctx, 44));
		search.setPadding(CloudUi.dp(ctx, 14), 0, CloudUi.dp(ctx, 14), 0);
		search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		search.setCompoundDrawablesRelative(
				CloudUi.tinted(ctx, R.drawable.projects_ic_magnifying_glass, R.color.projects_ash_400, 18f),
				null, null, null);
		search.setCompoundDrawablePadding(CloudUi.dp(ctx, 8));
		// Each edit of the search text sets mQuery and reprojects. Clearing the field in
		// toggleSearch() therefore resets the query through this same watcher.
		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				mQuery = s.toString();
				mAdapter.refilter();
				empty();
			}
		});
		searchRow.addView(search, CloudUi.weight(1));
		ImageButton close = new ImageButton(ctx);
		close.setBackgroundResource(R.drawable.projects_icon_button_ripple);
		close.setImageDrawable(CloudUi.tinted(ctx, R.drawable.projects_ic_x, R.color.projects_bone_100, 20f));
		close.setContentDescription(getString(R.string.projects_feat_console_search_close));
		Press.attach(close, Press.Style.ICON);
		close.setOnClickListener(v -> toggleSearch());
		searchRow.addView(close, new LinearLayout.LayoutParams(CloudUi.dp(ctx, 48), CloudUi.dp(ctx, 48)));
		LinearLayout.LayoutParams searchLp = CloudUi.matchWrap();
		searchLp.topMargin = CloudUi.dp(ctx, 2);
		// The row starts hidden unless a query is already active, so a rebuild with a query keeps
		// the field visible and filled.
		searchRow.setVisibility(mQuery.isEmpty() ? View.GONE : View.VISIBLE);
		if (!mQuery.isEmpty()) search.setText(mQuery);	/* a rebuilt row keeps the
														 * current query. */
		mFilters.addView(searchRow, searchLp);
		mSearch = search;
		mSearchRow = searchRow;

		ConsoleViews.Strip bars = new ConsoleViews.Strip(ctx);
		// The bars strip reads time from the service's clock rather than the device clock.
		bars.setClock(() -> mService.nowMs());
		LinearLayout.LayoutParams barsLp = CloudUi.matchWrap();
		barsLp.topMargin = CloudUi.dp(ctx, 4);
		barsLp.bottomMargin = CloudUi.dp(ctx, 10);
		mFilters.addView(bars, barsLp);
		mBarsView = bars;
		mFilters.setVisibility(View.VISIBLE);
		// Reprojects at the end because the restored mFilter and mQuery may now narrow the list.
		mAdapter.refilter();
	}

	/** The search field folds out of the action; a second tap (or the ×) puts it
	 * away and empties the query. */
	private void toggleSearch() {
		// Does nothing while kinds are off, because the search row exists only once kinds() has
		// built it.
		if (mSearchRow == null || mSearch == null) return;
		// showing is the new state: the row becomes visible if it was hidden. Opening focuses the
		// field and asks for the keyboard; closing empties the field and hides the keyboard.
		boolean showing = mSearchRow.getVisibility() != View.VISIBLE;
		mSearchRow.setVisibility(showing ? View.VISIBLE : View.GONE);
		InputMethodManager imm = (InputMethodManager) ctx().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (showing) {
			mSearch.requestFocus();
			if (imm != null) imm.showSoftInput(mSearch, InputMethodManager.SHOW_IMPLICIT);
		} else {
			mSearch.setText("");
			if (imm != null) imm.hideSoftInputFromWindow(mSearch.getWindowToken(), 0);
		}
	}

	/* ── ConsoleShare.Host ─────────────────────────────────────────────── */

	@Override
	public Activity activity() {
		// Throws if the fragment is no longer attached, as requireActivity() does.
		return requireActivity();
	}

	@Override
	public CloudService service() {
		return mService;
	}

	@Override
	public void saveAs(String name, byte[] bytes) {
		// The bytes are parked before launch because the picker returns asynchronously; the
		// mSaveAs callback picks them up. The picker is asked for a plain-text openable document,
		// with the name as the suggested title.
		mPendingSave = bytes;
		try {
			mSaveAs.launch(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
					.setType("text/plain").putExtra(Intent.EXTRA_TITLE, name));
		} catch (RuntimeException e) {	/* no document picker to launch. */
			// If no picker can be launched, the parked bytes are dropped and the user gets the
			// export-failed toast.
			mPendingSave = null;
			toast(getString(R.string.projects_feat_console_export_failed));
		}
	}

	@Override
	public boolean alive() {
		// Exposes the base screen's liveness check to ConsoleShare through the Host interface.
		return super.alive();
	}

	/* ── chrome ────────────────────────────────────────────────────────── */

	private void tick() {
		// Needs both a view and an account. Any pending tick is removed first, so only one is ever
		// queued.
		View root = getView();
		CloudModel.Account acct = account();
		if (root == null || acct == null) return;
		root.removeCallbacks(mTick);
		CloudStatus.Line st = CloudStatus.of(acct, mService.nowMs(), lang());
		mState.set(CloudWords.state(ctx(), st), st);
		// Reschedules only when the status reports a future change, and never sooner than one
		// second. For example, a nextChangeMs of 250 posts after 1000 ms, and 5000 posts after
		// 5000 ms.
		if (st.nextChangeMs > 0) root.postDelayed(mTick, Math.max(1_000, st.nextChangeMs));
	}

	private void composer() {
		CloudModel.Account acct = account();
		if (acct == null || mInput == null) return;
		// Input is enabled only while in game and not sending. The send button also needs
		// non-blank trimmed text, and it drops to half opacity when disabled.
		boolean online = CloudStatus.inGame(acct);
		mInput.setEnabled(online && !mSending);
		String text = mInput.getText().toString().trim();
		mSend.setEnabled(online && !mSending && !text.isEmpty());
		mSend.setAlpha(mSend.isEnabled() ? 1f : 0.5f);
		// Only one note shows at a time, chosen in this order: offline, then text that CloudText
		// flags as sensitive (shown with a lock icon), otherwise the note is hidden.
		if (!online) note(getString(R.string.projects_cloud_console_offline), 0);
		else if (!text.isEmpty() && CloudText.looksSensitive(text))
			note(getString(R.string.projects_cloud_console_sealed), R.drawable.projects_ic_lock);
		else note(null, 0);
	}

	private void note(String text, int iconRes) {
		// A null text hides the note; an icon id of 0 means no leading drawable.
		if (text == null) mNote.setVisibility(View.GONE);
		else {
			mNote.setText(text);
			mNote.setCompoundDrawablesRelative(
					iconRes == 0 ? null : CloudUi.tinted(ctx(), iconRes, R.color.projects_ash_400, 14f), null, null, null);
			mNote.setVisibility(View.VISIBLE);
		}
	}

	/** The read-only reason, when there is one: no host enrolled, the host
	 * offline, the link lost, the account elsewhere, the stream refused.
	 * When the account was replaced elsewhere, reopening is one action away. */
	private void notice() {
		if (mNotice == null) return;
		final CloudModel.Account a = account();
		// The key folds the state into one string: "nohost" wins, then "host" when the host is
		// offline, otherwise the live state's name. The key is recorded before any early return,
		// so a state with no message still clears the previous notice.
		String key = mNoHost ? "nohost" : (!mHostOnline ? "host" : mLiveState.name());
		if (key.equals(mNoticeShown)) return;
		mNoticeShown = key;
		mNotice.removeAllViews();
		Context ctx = ctx();
		int text;
		int icon;
		int color;
		boolean reopen = false;
		if (mNoHost) {
			text = R.string.projects_cloud_console_no_host;
			icon = R.drawable.projects_ic_clock;
			color = R.color.projects_ash_300;
		} else if (!mHostOnline || mLiveState == CloudService.Live.HOST_OFFLINE) {
			text = R.string.projects_cloud_console_host_offline;
			icon = R.drawable.projects_ic_warning_circle;
			color = R.color.projects_gold_300;
		} else {
			icon = R.drawable.projects_ic_warning_circle;
			color = R.color.projects_gold_300;
			switch (mLiveState) {
				case LOST:
					text = R.string.projects_cloud_console_link_lost;
					break;
				case SIGNED_OUT:
					text = R.string.projects_cloud_console_ended;
					break;
				case REPLACED:
					text = R.string.projects_cloud_console_replaced;
					reopen = true;
					break;
				case REFUSED:
					text = R.string.projects_cloud_console_refused;
					color = R.color.projects_flare_400;
					break;
				default:
					// States not listed here, such as CONNECTING and LIVE, draw nothing; the
					// removeAllViews() above has already cleared any earlier notice.
					text = 0;
			}
		}
		if (text == 0) return;
		mNotice.addView(CloudUi.notice(ctx, icon, color, getString(text)));
		// Only a REPLACED state offers the reopen button. It captures the account read at the
		// start of notice() and asks the service to reopen that account's id.
		if (reopen && a != null) {
			Button btn = CloudUi.textButton(ctx, getString(R.string.projects_cloud_console_reopen), v -> {
				mService.reopen(a.id);
				Haptics.tick(v);
			});
			mNotice.addView(btn, new LinearLayout.LayoutParams(-2, -2));
		}
	}

	/**
	 * The placeholder is rebuilt from scratch on every call. With no host it stays hidden, because
	 * the notice already explains the situation.
	 */
	private void empty() {
		if (mEmpty == null) return;
		mEmpty.removeAllViews();
		if (mNoHost) {
			mEmpty.setVisibility(View.GONE);
			return;
		}
		Context ctx = ctx();
		// lineCount() counts everything collected and visibleLines() counts what the filters
		// leave. Lines hidden by filters get a text message; no lines at all get the sprite
		// placeholder.
		if (mAdapter.lineCount() > 0) {
			if (mAdapter.visibleLines() > 0) {
				mEmpty.setVisibility(View.GONE);
				return;
			}
			/* Filters have hidden everything the connection collected: say so,
			 * rather than leave an empty list. */
			TextView msg = CloudUi.text(ctx, getString(mQuery.trim().isEmpty()
					? R.string.projects_feat_console_none_kind : R.string.projects_feat_console_none),
					14.5f, R.color.projects_ash_300, false);
			msg.setGravity(Gravity.CENTER);
			msg.setPadding(CloudUi.dp(ctx, 16), CloudUi.dp(ctx, 32), CloudUi.dp(ctx, 16), CloudUi.dp(ctx, 16));
			mEmpty.addView(msg, CloudUi.matchWrap());
			mEmpty.setVisibility(View.VISIBLE);
			return;
		}
		// While connecting or after the link is lost, the placeholder says it is connecting rather
		// than that the console is empty.
		boolean waiting = mLiveState == CloudService.Live.CONNECTING || mLiveState == CloudService.Live.LOST;
		mEmpty.addView(CloudUi.empty(ctx, PixelSprites.Sprite.LOGS,
				getString(waiting ? R.string.projects_cloud_console_connecting
						: R.string.projects_cloud_console_empty)));
		mEmpty.setVisibility(View.VISIBLE);
	}

	/* ── send + older ──────────────────────────────────────────────────── */

	private void send() {
		CloudModel.Account acct = account();
		// mSending blocks a second send while one is in flight; blank trimmed text is ignored.
		if (acct == null || mSending) return;
		String text = mInput.getText().toString().trim();
		if (text.isEmpty()) return;
		// CloudText.check rejects the text before any network call. The problem code is turned
		// into a message through CloudWords.issue with the service's limits, and the input is left
		// as typed.
		CloudText.Problem bad = CloudText.check(text);
		if (bad != null) {	/* refused locally, before sending. */
			Haptics.reject(mSend);
			note(CloudWords.issue(ctx(), new CloudEdit.Issue("console", -1, "text", bad.code),
					mService.limits()), 0);
			return;
		}
		// mSending is set before composer() so the input and button are disabled for the duration
		// of the request.
		mSending = true;
		composer();
		mService.send(acct.id, text, new CloudService.Result<Void>() {
			@Override
			public void ok(Void v) {
				// Both callbacks clear mSending before the alive() check, so the flag is never
				// left set if the screen has gone. Only on success is the input cleared.
				mSending = false;
				if (!alive()) return;
				Haptics.confirm(mSend);
				mInput.setText("");
				composer();
			}

			@Override
			public void failed(CloudProblem problem) {
				mSending = false;
				if (!alive()) return;
				composer();
				Haptics.reject(mSend);
				// Generic FAILED and UNAVAILABLE problems get the console's own send-failed text;
				// every other kind is described by CloudWords.problem.
				if (problem.kind == CloudProblem.Kind.FAILED
						|| problem.kind == CloudProblem.Kind.UNAVAILABLE)
					note(getString(R.string.projects_cloud_console_send_failed), 0);
				else note(CloudWords.problem(ctx(), problem), 0);
			}
		});
	}

	private void earlier(View anchor) {
		CloudModel.Account acct = account();
		CloudModel.ConsoleLine oldest = mAdapter.firstLine();
		// Needs an account and at least one line, and only one load runs at a time.
		if (acct == null || oldest == null || mLoadingEarlier) return;
		mLoadingEarlier = true;
		// Position 0 is the "load earlier" row; rebinding it disables its button while
		// mLoadingEarlier is true.
		mAdapter.notifyItemChanged(0);
		final long anchorAt = oldest.at;
		// Asks the service for log rows in the window that ends at the oldest shown line's at and
		// starts 3,600 below it.
		mService.logs(acct.id, anchorAt - 3_600, anchorAt, null, new CloudService.Result<CloudModel.LogPage>() {
			@Override
			public void ok(CloudModel.LogPage page) {
				mLoadingEarlier = false;
				if (!alive()) return;
				/* Keep only rows older than the oldest shown line; a row from
				 * that same second is kept unless the feed already has it. */
				List<CloudModel.ConsoleLine> older = new ArrayList<>();
				for (CloudModel.ConsoleLine line : page.lines) {
					// For example, with anchorAt 1000, a row at 999 is kept, a row at 1000 is kept
					// only if hasLine() does not find it, and a row at 1001 is dropped.
					if (line.at >= anchorAt && (line.at != anchorAt || mAdapter.hasLine(line))) continue;
					older.add(line);
				}
				// An empty result marks history as exhausted, so prepend() is told not to put the
				// "load earlier" row back.
				if (older.isEmpty()) mNoEarlier = true;
				/* Keep the affordance available until a read returns no older
				 * history. */
				mAdapter.prepend(older, !mNoEarlier);
				empty();
			}

			@Override
			public void failed(CloudProblem problem) {
				mLoadingEarlier = false;
				if (!alive()) return;
				// On failure, the row is rebound so its button becomes usable again, and the
				// problem is reported next to the tapped button.
				mAdapter.notifyItemChanged(0);
				problem(problem, anchor);
			}
		});
	}

	/* ── feed ──────────────────────────────────────────────────────────── */

	@Override
	public void liveState(CloudService.Live state) {
		// The state is stored even when the screen is not alive, so the next started() or render()
		// draws the right notice and placeholder.
		mLiveState = state;
		if (state == CloudService.Live.LIVE) mHostOnline = true;
		if (!alive()) return;
		notice();
		empty();
	}

	@Override
	public void console(List<CloudModel.ConsoleLine> lines, int skipped, boolean fresh) {
		if (!alive()) return;
		// Whether the list sits at the bottom is read before the adapter changes, because
		// appending rows would make it scrollable again.
		boolean atEdge = !mList.canScrollVertically(1);
		if (fresh) {
			// A fresh batch replaces everything and jumps to the newest row. The "load earlier"
			// row is offered unless history was already found exhausted.
			mAdapter.replace(lines, !mNoEarlier);
			mList.scrollToPosition(Math.max(0, mAdapter.getItemCount() - 1));
		} else {
			int before = mAdapter.getItemCount();
			// Incremental lines follow the view only when the user was at the bottom. Otherwise,
			// if rows were added, the jump button appears instead of moving the list.
			mAdapter.append(lines, skipped);
			if (atEdge) mList.scrollToPosition(Math.max(0, mAdapter.getItemCount() - 1));
			else if (mAdapter.getItemCount() > before) mJump.setVisibility(View.VISIBLE);
		}
		empty();
	}

	@Override
	public void hostOnline(boolean online) {
		mHostOnline = online;
		if (alive()) notice();
	}

	@Override
	public void bars(Bars bars) {
		// Bars are drawn only while kinds() has built the strip; otherwise they are discarded.
		if (alive() && mBarsView != null) mBarsView.set(bars);
	}

	/* ── rows ──────────────────────────────────────────────────────────── */

	private static final class Item {
		/**
		 * line is null for the "load earlier" and skipped rows; skipped holds the missed-line
		 * count and is used only by TYPE_SKIPPED.
		 */
		final CloudModel.ConsoleLine line;
		final int type;
		final int skipped;

		Item(int type, CloudModel.ConsoleLine line, int skipped) {
			this.type = type;
			this.line = line;
			this.skipped = skipped;
		}
	}

	private final class Lines extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		/** Every line the connection has collected, untouched by any filter.
		 * Filtering is a view over this list, never a replacement of it. */
		private final List<Item> mAll = new ArrayList<>();
		/**
		 * mItems either is mAll itself (no filter) or a filtered copy. Any change to mAll must
		 * either reassign mItems or notify the adapter, or the RecyclerView will read stale
		 * positions.
		 */
		private List<Item> mItems = mAll;

		/** Lines the connection has collected, whatever the filters show. */
		int lineCount() {
			int lines = 0;
			for (Item item : mAll) if (item.type == TYPE_LINE) lines++;
			return lines;
		}

		/** Lines the active filters leave on screen. */
		int visibleLines() {
			int lines = 0;
			for (Item item : mItems) if (item.type == TYPE_LINE) lines++;
			return lines;
		}

		CloudModel.ConsoleLine firstLine() {
			for (Item item : mAll) if (item.type == TYPE_LINE) return item.line;
			return null;
		}

		/**
		 * Two lines count as the same when their at values are equal and their texts are equal,
		 * including both being null.
		 */
		boolean hasLine(CloudModel.ConsoleLine line) {
			for (Item item : mAll) {
				if (item.line != null && item.line.at == line.at
						&& TextUtils.equals(item.line.text, line.text)) {
					return true;
				}
			}
			return false;
		}

		/** Whether a row survives the active filter. Lines are narrowed by the
		 * kind chip and the search query; the "load earlier" row always stays,
		 * and skipped rows show only while nothing is filtered. */
		private boolean shows(Item item) {
			// Non-line rows: the "load earlier" row always shows, and skipped markers show only
			// while no filter is active.
			if (item.type != TYPE_LINE || item.line == null) return item.type == TYPE_EARLIER || !filtering();
			if (!mKinds) return true;		/* without kinds every line shows. */
			CloudModel.ConsoleLine line = item.line;
			boolean kind;
			if (mFilter == 6) {		/* the mentions chip */
				CloudModel.Account acct = account();
				kind = ConsoleKinds.mentions(line, acct == null ? null : acct.name);
			} else {
				// Chip ids 0 to 5 index Filter.values(), clamped to that range so an out-of-range
				// id falls back to the nearest end. The line must also match the search query.
				kind = ConsoleKinds.shows(ConsoleKinds.Filter.values()[
						Math.max(0, Math.min(5, mFilter))], line);
			}
			return kind && ConsoleKinds.found(line, mQuery);
		}

		private boolean filtering() {
			// Filtering counts only while kinds are enabled, and only if a chip other than 0 is
			// chosen or the trimmed query is non-blank.
			return mKinds && (mFilter != 0 || !mQuery.trim().isEmpty());
		}

		/** Re-project the model under the current filter and jump to the
		 * newest row. */
		void refilter() {
			if (!filtering()) {
				mItems = mAll;
			} else {
				List<Item> shown = new ArrayList<>();
				for (Item item : mAll) if (shows(item)) shown.add(item);
				mItems = shown;
			}
			notifyDataSetChanged();
			// Every reprojection also scrolls to the newest row, so changing a chip or the query
			// lands on the latest matching line.
			if (mList != null && getItemCount() > 0) mList.scrollToPosition(getItemCount() - 1);
		}

		void replace(List<CloudModel.ConsoleLine> lines, boolean earlier) {
			mAll.clear();
			// The "load earlier" row is added only when there are lines to load before.
			if (earlier && !lines.isEmpty()) mAll.add(new Item(TYPE_EARLIER, null, 0));
			for (CloudModel.ConsoleLine l : lines) mAll.add(new Item(TYPE_LINE, l, 0));
			if (filtering()) {
				refilter();
				return;
			}
			mItems = mAll;
			notifyDataSetChanged();
		}

		void append(List<CloudModel.ConsoleLine> lines, int skipped) {
			// before is taken before the skipped marker is added, so the inserted range below
			// includes that marker.
			int before = mAll.size();
			if (skipped > 0) mAll.add(new Item(TYPE_SKIPPED, null, skipped));
			boolean wasEmpty = mAll.isEmpty();
			// A "load earlier" row is added only if mAll is still empty after any skipped marker,
			// the batch has lines, and history has not been found exhausted.
			if (wasEmpty && !lines.isEmpty() && !mNoEarlier) mAll.add(new Item(TYPE_EARLIER, null, 0));
			for (CloudModel.ConsoleLine l : lines) mAll.add(new Item(TYPE_LINE, l, 0));
			// For example, 1490 items plus a skipped marker and 20 lines gives 1511 items, so
			// overflow is 11. If index 0 is the "load earlier" row, index 1 is removed eleven
			// times; otherwise index 0 is.
			int overflow = mAll.size() - MAX_LINES;
			if (overflow > 0) {	/* cap the feed, keeping a leading "load earlier" row */
				boolean anchored = !mAll.isEmpty() && mAll.get(0).type == TYPE_EARLIER;
				for (int i = 0; i < overflow; i++) mAll.remove(anchored ? 1 : 0);
			}
			if (filtering()) {
				List<Item> shown = new ArrayList<>();
				for (Item item : mAll) if (shows(item)) shown.add(item);
				int before2 = mItems.size();
				mItems = shown;
				/* A trim, or a projection smaller than what was drawn, takes the
				 * full rebind; pure appends are inserted. */
				if (overflow > 0 || shown.size() < before2) notifyDataSetChanged();
				else notifyItemRangeInserted(before2, shown.size() - before2);
				return;
			}
			mItems = mAll;
			/* trimming shifts every position, so it takes a full rebind. */
			if (overflow > 0) notifyDataSetChanged();
			else notifyItemRangeInserted(before, mItems.size() - before);
		}

		/** Older lines at the top, with the "load earlier" row kept only while
		 * more history may exist; the list stays where the previous first row
		 * was. */
		void prepend(List<CloudModel.ConsoleLine> lines, boolean keepAffordance) {
			// Any existing "load earlier" row is removed first, so at most one ever sits at the
			// top.
			if (!mAll.isEmpty() && mAll.get(0).type == TYPE_EARLIER) mAll.remove(0);
			List<Item> added = new ArrayList<>();
			if (keepAffordance) added.add(new Item(TYPE_EARLIER, null, 0));
			for (CloudModel.ConsoleLine l : lines) {
				added.add(new Item(TYPE_LINE, l, 0));
			}
			mAll.addAll(0, added);
			int inserted = added.size();
			if (filtering()) {
				List<Item> shown = new ArrayList<>();
				int visibleInserted = 0;
				for (Item item : mAll) {
					if (!shows(item)) continue;
					shown.add(item);
					// added.contains relies on Item's identity equality, so it counts only the new
					// items that survived the filter.
					if (added.contains(item)) visibleInserted++;
				}
				mItems = shown;
				inserted = visibleInserted;
			} else {
				mItems = mAll;
			}
			notifyDataSetChanged();
			// inserted is the position where the previous first row now sits. For example, the
			// "load earlier" row plus 40 lines puts it at 41, shown 24 dp from the top, so the
			// view does not jump.
			mLayout.scrollToPositionWithOffset(inserted, CloudUi.dp(ctx(), 24));
		}

		@Override
		public int getItemViewType(int position) {
			return mItems.get(position).type;
		}

		@Override
		public int getItemCount() {
			return mItems.size();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			Context ctx = parent.getContext();
			if (viewType == TYPE_EARLIER) {
				// The button is the first child of a centered wrapper; onBindViewHolder reaches it
				// with getChildAt(0).
				Button btn = CloudUi.textButton(ctx, ctx.getString(R.string.projects_cloud_console_earlier),
						v -> earlier(v));
				LinearLayout wrap = new LinearLayout(ctx);
				wrap.setGravity(Gravity.CENTER_HORIZONTAL);
				wrap.addView(btn);
				wrap.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
				return new RecyclerView.ViewHolder(wrap) {
				};
			}
			if (viewType == TYPE_SKIPPED) {
				TextView t = CloudUi.text(ctx, "", 12.5f, R.color.projects_ash_400, false);
				t.setGravity(Gravity.CENTER);
				t.setPadding(0, CloudUi.dp(ctx, 6), 0, CloudUi.dp(ctx, 6));
				t.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
				return new RecyclerView.ViewHolder(t) {
				};
			}
			/* Clock on the left; text and an optional inventory action on the right. */
			LinearLayout row = new LinearLayout(ctx);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setPadding(CloudUi.dp(ctx, 4), CloudUi.dp(ctx, 3), CloudUi.dp(ctx, 4), CloudUi.dp(ctx, 3));
			TextView clock = CloudUi.time(ctx, 12f, R.color.projects_ash_400);
			clock.setPadding(0, CloudUi.dp(ctx, 3), 0, 0);
			row.addView(clock, new LinearLayout.LayoutParams(-2, -2));
			LinearLayout lane = new LinearLayout(ctx);
			lane.setOrientation(LinearLayout.VERTICAL);
			TextView body = CloudUi.text(ctx, "", 14f, R.color.projects_bone_100, false);
			body.setLineSpacing(0f, 1.12f);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Simple break strategy is applied only on API 23 and up, where setBreakStrategy
				// exists.
				body.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
			}
			lane.addView(body, CloudUi.matchWrap());
			TextView inventoryButton = CloudUi.textButton(
					ctx, ctx.getString(R.string.projects_feat_console_show_inventory), null);
			inventoryButton.setMinHeight(CloudUi.dp(ctx, 40));
			inventoryButton.setMinimumHeight(CloudUi.dp(ctx, 40));
			inventoryButton.setPadding(0, 0, CloudUi.dp(ctx, 12), 0);
			inventoryButton.setVisibility(View.GONE);
			lane.addView(inventoryButton, new LinearLayout.LayoutParams(-2, -2));
			LinearLayout.LayoutParams laneLp = new LinearLayout.LayoutParams(0, -2, 1);
			laneLp.setMarginStart(CloudUi.dp(ctx, 10));
			row.addView(lane, laneLp);
			row.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
			return new RecyclerView.ViewHolder(row) {
			};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			Item item = mItems.get(position);
			Context ctx = holder.itemView.getContext();
			if (item.type == TYPE_EARLIER) {
				View btn = ((ViewGroup) holder.itemView).getChildAt(0);
				// The button is disabled and dimmed while a load of earlier history is running;
				// earlier() and its callbacks rebind position 0 to switch it.
				btn.setEnabled(!mLoadingEarlier);
				btn.setAlpha(mLoadingEarlier ? 0.5f : 1f);
				return;
			}
			if (item.type == TYPE_SKIPPED) {
				((TextView) holder.itemView).setText(ctx.getResources().getQuantityString(
						R.plurals.projects_cloud_console_skipped, item.skipped, item.skipped));
				return;
			}
			if (item.line == null) return;
			CloudModel.ConsoleLine line = item.line;
			ViewGroup row = (ViewGroup) holder.itemView;
			TextView clock = (TextView) row.getChildAt(0);
			ViewGroup lane = (ViewGroup) row.getChildAt(1);
			TextView body = (TextView) lane.getChildAt(0);
			TextView inventoryButton = (TextView) lane.getChildAt(1);
			clock.setText(CloudWords.clock(line.at));
			body.setTextColor(CloudUi.color(ctx, toneColor(line)));
			/* Lines of kind "s" that carry a channel are slightly dimmed. */
			boolean ambience = "s".equals(line.k) && line.c != null;
			body.setAlpha(ambience ? 0.9f : 1f);
			body.setText(styled(ctx, line));
			body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
			CloudModel.Account acct = account();
			// The action needs the line to point at "inventory" and the account to have the
			// inventory feature. The listener is set to null otherwise, so a recycled row never
			// keeps a stale handler.
			final boolean inventoryAllowed = "inventory".equals(line.go)
					&& acct != null && acct.features.inventory();
			inventoryButton.setVisibility(inventoryAllowed ? View.VISIBLE : View.GONE);
			inventoryButton.setOnClickListener(inventoryAllowed ? b -> {
				Haptics.tick(b);
				// Opens the inventory screen for the account read during this bind.
				openFor(CloudInventoryFragment.class, acct.id);
			} : null);
		}
	}

	private static int toneColor(CloudModel.ConsoleLine line) {
		// Maps each ConsoleKinds tone to a palette color; any tone not listed uses the default
		// body color.
		switch (ConsoleKinds.tone(line)) {
			case MINE:
				return R.color.projects_gold_300;
			case PRIVATE:
				return R.color.projects_gold_200;
			case CLIENT:
				return R.color.projects_ash_400;
			case SERVER:
				return R.color.projects_ash_300;
			case ERROR:
				return R.color.projects_flare_400;
			default:
				return R.color.projects_bone_100;
		}
	}

	/** Private messages color the sender's name inside the line. */
	private static CharSequence styled(Context ctx, CloudModel.ConsoleLine line) {
		// Only lines on the "pm" channel with a sender are styled, and only the first occurrence
		// of the sender's name is colored. For example, text "Ann: hi Ann" with sender "Ann"
		// colors characters 0 to 3.
		if (!"pm".equals(line.c) || line.who == null) return line.text;
		int at = line.text.indexOf(line.who);
		if (at < 0) return line.text;
		SpannableString span = new SpannableString(line.text);
		span.setSpan(new ForegroundColorSpan(CloudUi.color(ctx, R.color.projects_gold_300)),
				at, at + line.who.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return span;
	}

	/* ── feed events this screen's rows never draw ─────────────────────── */

	@Override
	public void approval(CloudModel.Approval approval) {
		/* Approvals are not shown on this screen. */
	}
}
