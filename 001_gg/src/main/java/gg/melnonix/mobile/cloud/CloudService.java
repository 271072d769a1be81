package gg.melnonix.mobile.cloud;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import gg.melnonix.mobile.ProjectsContent;
import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.auto.AutoFrames;
import gg.melnonix.mobile.cloud.auto.AutoOp;
import gg.melnonix.mobile.cloud.console.Bars;
import gg.melnonix.mobile.cloud.inventory.InvFrames;
import gg.melnonix.mobile.cloud.inventory.InvOp;
import gg.melnonix.mobile.cloud.inventory.InvQueue;
import gg.melnonix.mobile.cloud.items.ItemData;
import gg.melnonix.mobile.cloud.items.ItemDataStore;
import gg.melnonix.mobile.cloud.movement.MoveFrames;
import gg.melnonix.mobile.cloud.movement.MoveOp;
import gg.melnonix.mobile.social.Backoff;
import gg.melnonix.mobile.social.SocialService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The cloud client. A singleton main-thread façade over the cloud API: requests run on a
 * background executor and answer on the main thread, and screens subscribe to one
 * listener contract for changes. The session itself belongs to SocialService.
 */
public final class CloudService implements SocialService.Listener {
    private static final String TAG = "ProjectsCloud";

    /** Re-read accounts after this. */
    private static final long ACCOUNTS_STALE_MS = 60_000L;
    /** The site's offer is cached for a minute. */
    private static final long OFFER_FRESH_MS = 60_000L;
    /** A failed offer fetch holds this long before an ordinary refresh asks again. */
    private static final long OFFER_FAILED_MS = 120_000L;
    /** Vault key and versions are cached this long. */
    private static final long VAULT_FRESH_MS = 300_000L;
    private static final long VERSIONS_FRESH_MS = 300_000L;
    /** An op without an answer in this time is answered host_offline. */
    private static final long MOVE_ANSWER_MS = 5_000L;

    private static CloudService sInstance;

    public static synchronized CloudService get(Context context) {
        if (sInstance == null) {
            // The application context is kept, so the singleton holds no Activity.
            sInstance = new CloudService(context.getApplicationContext());
        }
        return sInstance;
    }

    /** Whether the service has been created yet, without creating it. */
    public static synchronized boolean exists() {
        return sInstance != null;
    }

    /**
     * An account from the last load, without creating the service.
     * Null if the service doesn't exist or doesn't know the account.
     */
    public static CloudModel.Account seen(String account) {
        CloudService service;
        synchronized (CloudService.class) {
            service = sInstance;
        }
        if (service == null || account == null) {
            return null;
        }
        // The service is read without the lock. mAccounts is volatile and replaced whole, so the
        // loop sees one complete list.
        for (CloudModel.Account seen : service.mAccounts) {
            if (seen.id.equals(account)) {
                return seen;
            }
        }
        return null;
    }

    private final Context mApp;

    private final CloudPrefs mPrefs;

    private final CloudDebug mDebug;
    private final CloudApi mApi;
    /** Requests run off the main thread. */
    private final ExecutorService mIo = Executors.newFixedThreadPool(2);
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final List<Listener> mListeners = new ArrayList<>();

    /** Written on the main thread, read from any thread. */
    private volatile List<CloudModel.Account> mAccounts = Collections.emptyList();

    private Load mLoad = Load.IDLE;
    private CloudModel.Me mMe;
    private String mFetchedFor;
    private long mFetchedAt;
    private boolean mFetching;

    /** Item data per account id ("" for none). */
    private final Map<String, ItemData> mItemData = new HashMap<>();
    private final Map<String, List<Result<ItemData>>> mItemDataWaiting = new HashMap<>();
    /** Items whose readable names have already been remembered in prefs. */
    private final java.util.Set<String> mNamedItems = new java.util.HashSet<>();
    private ItemDataStore mItemStore;

    private final Map<String, Integer> mUnread = new HashMap<>();
    private final Map<String, Integer> mWaiting = new HashMap<>();
    // Open sockets are keyed by host: accounts on one host share one connection.
    private final Map<String, HostSocket> mSockets = new HashMap<>();

    /** Inventory ops in flight, by correlation id. */
    private final Map<String, InvQueue.Answer> mMoves = new HashMap<>();

    /** Which host carries each pending inventory op, so a dying socket fails exactly its own. */
    private final Map<String, String> mMoveHosts = new HashMap<>();

    /** Movement ops in flight, by correlation id. */
    private final Map<String, MoveAnswer> mMoveOps = new HashMap<>();
    private final Map<String, String> mMoveOpHosts = new HashMap<>();

    /** Automator ops in flight, by correlation id. */
    private final Map<String, AutoAnswer> mAutoOps = new HashMap<>();
    private final Map<String, String> mAutoOpHosts = new HashMap<>();

    /** Correlation counter, written in base 36 into op ids. */
    private long mMoveCounter;

    public interface MoveAnswer {
        void answered(MoveFrames.Error error);
    }

    public interface AutoAnswer {
        void answered(AutoFrames.Error error);
    }

    public interface InventoryListener {
        void invState(InvFrames.Status status);

        void inventory(InvFrames.Inv inventory);

        /** An open container window. */
        void window(InvFrames.Win window);
    }

    /** Position and movement state from the host. */
    public interface MovementListener {
        void position(MoveFrames.Pos position);

        void moveState(MoveFrames.State state);
    }

    /** The automator's state stream. */
    public interface AutoListener {
        void autoState(AutoFrames.Update update);
    }

    public final class LiveHandle {
        final String acct;
        final boolean ai;
        final LiveListener listener;
        final InventoryListener inventory;
        final MovementListener movement;
        final AutoListener auto;
        private boolean mClosed;

        LiveHandle(
            String acct,
            boolean ai,
            LiveListener listener,
            InventoryListener inventory,
            MovementListener movement,
            AutoListener auto
        ) {
            this.acct = acct;
            this.ai = ai;
            this.listener = listener;
            this.inventory = inventory;
            this.movement = movement;
            this.auto = auto;
        }

        /** One automator op to this account's host; refused as {@code host_offline} when nothing can carry it. */
        public void autoOp(AutoOp op, AutoAnswer answer) {
            // After close the op is dropped and the answer never called.
            if (!mClosed) {
                sendAutoOp(this, op, answer);
            }
        }

        /** One movement op to this account's host. */
        public void moveOp(MoveOp op, MoveAnswer answer) {
            if (!mClosed) {
                sendMoveOp(this, op, answer);
            }
        }

        /** One inventory op to this account's host. */
        public void move(InvOp op, InvQueue.Answer answer) {
            if (!mClosed) {
                sendMove(this, op, answer);
            }
        }

        /** Stop reading. The host's last handle lets its socket close after a grace period. */
        public void close() {
            // Closing twice does nothing, and ops on a closed handle are silently dropped.
            if (mClosed) {
                return;
            }
            mClosed = true;
            unwatch(this);
        }
    }

    public enum Load {
        IDLE,
        LOADING,
        /** {@link #accounts()} is valid. */
        LOADED,
        /** The fetch failed; {@link #accounts()} may hold the last good list. */
        FAILED,
        /** Nobody is signed in, or the session ended under a request. */
        SIGNED_OUT,
    }

    public interface Listener {
        void onCloudChanged();
    }

    /** The live socket's state, as the cloud screen shows it. */
    public enum Live {
        /** Connecting, or reconnecting. */
        CONNECTING,
        /** Connected and the host is up. */
        LIVE,
        /** Dropped; a reconnect is scheduled. */
        LOST,
        /** The same session was opened elsewhere; no automatic reconnect. */
        REPLACED,
        /** The session ended under the socket. */
        SIGNED_OUT,
        /** Connected, the host is down. */
        HOST_OFFLINE,
        /** The server refused the watch. */
        REFUSED,
    }

    public interface LiveListener {
        /** The socket's state changed. */
        void liveState(Live state);

        /** One console page. */
        void console(List<CloudModel.ConsoleLine> lines, int count, boolean reset);

        /** Host presence. */
        void hostOnline(boolean online);

        /** New audit entries; only for handles that asked for Plus events. */
        default void audit(List<PlusModel.AuditEntry> entries) {
        }

        /** Pushed orders; only for handles that asked for Plus events. */
        default void orders(Map<String, PlusModel.OrderView> orders) {
        }

        /** An approval, pending or decided. */
        void approval(CloudModel.Approval approval);

        /** The stat bars. */
        default void bars(Bars bars) {
        }
    }

    private CloudService(Context app) {
        mApp = app;
        mDebug = CloudDebug.read(app);
        mApi = new CloudApi(mDebug.url, ProjectsContent.userAgent(), line -> Log.i(TAG, line));
        mPrefs = new CloudPrefs(app);
        // Session changes come from the social service.
        SocialService.get(app).addListener(this);
        mLastSession = SocialService.get(app).signedInId();
    }

    public CloudPrefs prefs() {
        return mPrefs;
    }

    public CloudApi api() {
        return mApi;
    }

    // -- Offer ----------------------------------------------------------------------------

    private CloudModel.Offer mOffer;
    private long mOfferAt;
    /** Set when the last fetch found nothing - see {@link #OFFER_FAILED_MS}. */
    private boolean mOfferFailed;
    /** While one runs, no other does. */
    private boolean mOfferFetching;

    /** The offer, as last read. Null until a fetch succeeds. */
    public CloudModel.Offer offer() {
        return mOffer;
    }

    /** The offer's answer once read, the remembered one before. */
    public boolean available() {
        return mOffer != null ? mOffer.available() : mPrefs.offerOn();
    }

    /** The offer's answer once read, the remembered one before. */
    public boolean plusOn() {
        return mOffer != null
            ? mOffer.plus != null
            : mPrefs.plusOn();
    }

    /** False while the offer hasn't been read. */
    public boolean plusFeature(String feature) {
        return mOffer != null && mOffer.plusFeature(feature);
    }

    public CloudModel.Limits limits() {
        return mOffer != null ? mOffer.limits : CloudModel.Limits.defaults();
    }

    public CloudModel.OfferFeatures features() {
        return mOffer != null ? mOffer.features : CloudModel.OfferFeatures.none();
    }

    /** The compile-time checks for one account, assembled in one place. */
    public CloudEdit.Checks checks(CloudModel.Account account) {
        return new CloudEdit.Checks(
            account != null && account.features.placeholders,
            features().placeholderCommands,
            account != null && account.features.fishing != null,
            account != null && account.features.mining != null
        );
    }

    // -- Session --------------------------------------------------------------------------

    public boolean signedIn() {
        return SocialService.get(mApp).signedIn();
    }

    private String token() {
        return SocialService.get(mApp).sessionToken();
    }

    public Load load() {
        // Signed out is read from the social service, not from the cached state.
        return signedIn() ? mLoad : Load.SIGNED_OUT;
    }

    public CloudModel.Me me() {
        return mMe;
    }

    public List<CloudModel.Account> accounts() {
        return mAccounts;
    }

    /** An account from the last load; null when it isn't there. */
    public CloudModel.Account account(String acct) {
        for (CloudModel.Account account : mAccounts) {
            if (account.id.equals(acct)) {
                return account;
            }
        }
        return null;
    }

    /** Server time as this device reads it: the device clock, offset by the skew seen at the last account fetch. */
    public long nowMs() {
        return System.currentTimeMillis() + mSkewMs;
    }

    /** Server time in seconds. */
    public long nowSeconds() {
        return nowMs() / 1000L;
    }

    /** The server's clock minus ours. */
    private long mSkewMs;

    /** 0 when nothing is known. */
    public int unread(String acct) {
        Integer count = mUnread.get(acct);
        return count == null ? 0 : count;
    }

    /** How many threads are waiting on a reply, from the latest inbox read or push. */
    public int waiting(String acct) {
        Integer count = mWaiting.get(acct);
        return count == null ? 0 : count;
    }

    private void setWaiting(String acct, int count) {
        // A negative count is stored as 0. A change alerts listeners but does not rewrite the
        // stored summary, which holds no waiting count.
        Integer old = mWaiting.put(acct, Math.max(0, count));
        if (old == null || old != count) {
            changed();
        }
    }

    public void setUnread(String acct, int count) {
        Integer old = mUnread.put(acct, Math.max(0, count));
        if (old != null && old == count) {
            return;
        }
        // Unread counts go into the summary, so a change stores a new one when the fleet is
        // loaded.
        remember();
        changed();
    }

    /**
     * The fleet summary for the signed-in user: live figures once loaded, else the stored
     * ones if they are that user's. Null when nobody is signed in.
     */
    public CloudPrefs.Summary summary() {
        String user = SocialService.get(mApp).signedInId();
        if (user == null) {
            return null;
        }
        // Live figures are used only when the loaded fleet belongs to the user signed in now.
        if (mLoad == Load.LOADED && user.equals(mFetchedFor)) {
            return summaryOf(user);
        }
        CloudPrefs.Summary stored = mPrefs.summary();

        // Another user's stored numbers are never shown.
        return stored != null && user.equals(stored.user) ? stored : null;
    }

    private CloudPrefs.Summary summaryOf(String user) {
        int running = 0;
        int pending = 0;
        int unread = 0;

        // Only the first account on hold for a cause is named.
        String cause = "";
        for (CloudModel.Account account : mAccounts) {
            if (CloudStatus.inGame(account)) {
                running++;
            }
            if (account.ai != null) {
                pending += account.ai.pendingApprovals;
            }
            unread += unread(account.id);
            // Only a hold of kind "cause" names an account. With none, the name stays "".
            if (cause.isEmpty() && account.hold != null && "cause".equals(account.hold.kind)) {
                cause = account.name;
            }
        }
        return new CloudPrefs.Summary(user, mAccounts.size(), running, pending, unread, cause);
    }

    /** Stores the summary once loaded, so there are figures to show between loads. */
    private void remember() {
        if (mFetchedFor != null && mLoad == Load.LOADED) {
            mPrefs.setSummary(summaryOf(mFetchedFor));
        }
    }

    public void addListener(Listener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    private void changed() {
        // The list is copied, so a listener may add or remove itself during the callback.
        for (Listener listener : new ArrayList<>(mListeners)) {
            listener.onCloudChanged();
        }
    }

    // -- SocialService.Listener ------------------------------------------------------------

    private String mLastSession;

    @Override
    public void onSocialChanged() {
        String user = SocialService.get(mApp).signedInId();
        // The check is null-safe. A repeated callback for the same user, or for nobody again,
        // changes nothing.
        if (user == null ? mLastSession == null : user.equals(mLastSession)) {
            return;
        }
        mLastSession = user;

        if (user == null) {
            forget();
        } else {
            // A different user signed in: start over with their fleet.
            mFetchedAt = 0L;
            mAccounts = Collections.emptyList();
            mMe = null;
            mLoad = Load.IDLE;
            refresh(false);
        }
        changed();
    }

    // -- Sign-in ---------------------------------------------------------------------------

    /** Starts sign-in through the social service. */
    public void signIn(Activity activity) {
        SocialService.get(mApp).beginSignIn(activity);
    }

    /** Drops everything held for the signed-out user: sockets, accounts, counters, documents and the local audit cache. */
    public void forget() {
        closeAllLive();
        mAccounts = Collections.emptyList();
        mMe = null;
        mLoad = Load.IDLE;
        mFetchedAt = 0L;
        mFetchedFor = null;
        mUnread.clear();
        mWaiting.clear();
        mPlusDocs.clear();
        mPrefs.clearAccount();
        // The audit cache is cleared on the io thread. keepOnly with an empty list drops every
        // account's rows.
        mIo.execute(() -> {
            PlusAuditCache local = auditCache();
            if (local != null) {
                local.keepOnly(Collections.emptyList());
            }
        });
        CloudNotifications.cancelAll(mApp);
        changed();
    }

    // -- Reads -----------------------------------------------------------------------------

    /**
     * Starts whatever has gone stale, and does nothing when it hasn't. The offer comes
     * first, because it gates the account fetch.
     */
    public void refresh(boolean force) {
        long now = System.currentTimeMillis();
        // A forced refresh re-reads the offer only when the last fetch failed.
        long window = mOfferFailed ? OFFER_FAILED_MS : OFFER_FRESH_MS;
        // If mOfferAt is zero, no fetch has ever finished. The method returns after fetchOffer
        // because the fetch itself goes on to the account fetch once the offer is read.
        if (mOfferAt <= 0 || now - mOfferAt >= window || (force && mOfferFailed)) {
            fetchOffer(force);
            return;
        }
        // Accounts are read only while the offer is open. Before the first successful read, the
        // answer comes from prefs.
        if (available()) {
            fetchAccounts(force);
        }
    }

    private void fetchOffer(boolean force) {
        if (mOfferFetching) {
            return;
        }
        mOfferFetching = true;

        mIo.execute(() -> {
            CloudModel.Offer fetched;
            try {
                fetched = mApi.offer();
            } catch (CloudProblem problem) {
                Log.i(TAG, "offer not read: " + problem.kind);
                fetched = null;
            } catch (RuntimeException e) {
                // Any other failure, such as a malformed answer, fails the fetch the same way.
                Log.i(TAG, "offer not read: " + e.getClass().getSimpleName());
                fetched = null;
            }
            CloudModel.Offer offer = fetched;
            mMain.post(() -> {
                mOfferFetching = false;

                mOfferAt = System.currentTimeMillis();
                // A failed fetch still stamps the time, so the longer failure window is counted
                // from now. mOffer keeps the last good offer.
                mOfferFailed = offer == null;

                if (offer != null) {
                    mOffer = offer;
                    mPrefs.setOffer(offer.available(), offer.plus != null);

                    // A closed offer takes down live sockets and notifications.
                    if (!offer.available()) {
                        closeAllLive();
                        CloudNotifications.cancelAll(mApp);
                    }

                    SocialService.get(mApp).syncPush();
                }
                changed();

                // This runs after failures too. With no offer read yet, available() falls back to
                // the value remembered in prefs.
                if (available()) {
                    fetchAccounts(force);
                }
            });
        });
    }

    private void fetchAccounts(boolean force) {
        String token = token();
        String user = SocialService.get(mApp).signedInId();
        // A call while a fetch is in flight is dropped, not queued. This includes a forced call,
        // which gets no second fetch.
        if (token == null || user == null || mFetching) {
            return;
        }
        long now = System.currentTimeMillis();
        // A reload for the same, already loaded user leaves mLoad at LOADED, so screens keep the
        // list instead of showing a loading state.
        boolean fresh = mLoad == Load.LOADED && user.equals(mFetchedFor);
        if (!force && fresh && now - mFetchedAt < ACCOUNTS_STALE_MS) {
            return;
        }
        mFetching = true;
        if (!fresh) {
            mLoad = Load.LOADING;
        }
        changed();

        long start = System.currentTimeMillis();

        mIo.execute(() -> {
            try {
                CloudModel.Me me = mApi.me(token);
                CloudApi.AccountList list = mApi.accounts(token);

                mMain.post(() -> {
                    mFetching = false;
                    // The answer is compared with the token of the moment. One started under an
                    // earlier session is discarded and never written over the new user's fleet.
                    if (!token.equals(token())) {
                        // An answer for a token that is no longer the session's is dropped.
                        return;
                    }
                    mMe = me;
                    // mAccounts is only ever replaced with an unmodifiable list and never changed
                    // in place. That is what lets seen() and other threads iterate it without a
                    // lock.
                    mAccounts = Collections.unmodifiableList(new ArrayList<>(list.accounts));
                    mFetchedFor = user;
                    mFetchedAt = System.currentTimeMillis();
                    if (list.now > 0) {
                        // The server stamps its time in seconds somewhere inside the request, so
                        // it is compared against the midpoint of the local start and finish. For
                        // example, with start 1,000,000 ms, finish 1,000,400 ms and a server time
                        // of 1,005 s, the skew is 1,005,000 − 1,000,200 = 4,800 ms. The skew is
                        // kept as it was when the answer carries no time (zero or less).
                        mSkewMs = list.now * 1000L -
                            (start + mFetchedAt) / 2L;
                    }
                    mLoad = Load.LOADED;
                    remember();

                    // The local audit cache keeps rows only for accounts on Plus.
                    java.util.List<String> planned = new java.util.ArrayList<>();
                    for (CloudModel.Account account : list.accounts) {
                        if (account.plus()) {
                            planned.add(account.id);
                        }
                    }
                    mIo.execute(() -> {
                        PlusAuditCache local = auditCache();
                        if (local != null) {
                            local.keepOnly(planned);
                        }
                    });
                    changed();
                });
            } catch (CloudProblem | RuntimeException thrown) {
                // Any other failure, such as a malformed answer, fails the fetch as a problem.
                CloudProblem problem = thrown instanceof CloudProblem ? (CloudProblem) thrown
                        : CloudProblem.failed(thrown.getClass().getSimpleName());
                mMain.post(() -> {
                    mFetching = false;
                    if (!token.equals(token())) {
                        return;
                    }
                    // sessionGone does not clear anything. It marks SIGNED_OUT and asks the social
                    // service, whose callback then decides whether to forget.
                    if (problem.kind == CloudProblem.Kind.SIGNED_OUT) {
                        sessionGone();
                        return;
                    }
                    if ("discord_required".equals(problem.code)) {
                        // The social service re-reads the session.
                        SocialService.get(mApp).refresh(true);
                    }
                    // A failed refresh keeps the last list on screen.
                    if (mLoad != Load.LOADED) {
                        mLoad = Load.FAILED;
                    }
                    changed();
                });
            }
        });
    }

    private void sessionGone() {
        mLoad = Load.SIGNED_OUT;
        // Ask the social service instead of assuming the session is gone.
        SocialService.get(mApp).refresh(true);
        changed();
    }

    /**
     * Replaces one account in the in-memory list with the server-stamped one the action
     * endpoints return. Accounts not in the list are ignored.
     */
    public void store(CloudModel.Account fresh) {
        List<CloudModel.Account> next = new ArrayList<>(mAccounts);
        boolean found = false;
        for (int i = 0; i < next.size(); i++) {
            if (next.get(i).id.equals(fresh.id)) {
                next.set(i, fresh);
                found = true;
            }
        }
        if (!found) {
            return;
        }
        mAccounts = Collections.unmodifiableList(next);
        remember();
        changed();
    }

    // -- Actions ---------------------------------------------------------------------------

    /** Answers on the main thread. */
    public interface Result<T> {
        void ok(T value);

        void failed(CloudProblem problem);
    }

    private interface Call<T> {
        T run(String token) throws CloudProblem;
    }

    /** Runs the call off the main thread with the session token and answers on the main thread. */
    private <T> void run(Call<T> call, Result<T> result) {
        // The token is read on the calling thread. With no session, failed() is called
        // synchronously, before run returns, not posted.
        String token = token();
        if (token == null) {
            result.failed(
                new CloudProblem(CloudProblem.Kind.SIGNED_OUT, 401, null, 0L, null)
            );
            return;
        }
        mIo.execute(() -> {
            try {
                T value = call.run(token);
                mMain.post(() -> result.ok(value));
            } catch (CloudProblem problem) {
                mMain.post(() -> {
                    // sessionGone runs before the caller's failed(), so the load state already
                    // reads SIGNED_OUT when the caller looks.
                    if (problem.kind == CloudProblem.Kind.SIGNED_OUT) {
                        sessionGone();
                    }
                    result.failed(problem);
                });
            } catch (RuntimeException e) {
                // Any other failure still answers the caller.
                Log.w(TAG, "cloud request failed", e);
                mMain.post(() -> result.failed(CloudProblem.failed(e.getClass().getSimpleName())));
            }
        });
    }

    /** Stores the server-stamped account an action returns; a failure forces an account refetch. */
    private void accountAction(Call<CloudModel.Account> call, Result<CloudModel.Account> result) {
        run(call, new Result<CloudModel.Account>() {
            @Override
            public void ok(CloudModel.Account value) {
                store(value);
                result.ok(value);
            }

            @Override
            public void failed(CloudProblem problem) {
                // Clearing the fetch time, together with force, makes the refetch bypass the 60 s
                // staleness check. It still yields to a fetch already in flight.
                mFetchedAt = 0L;
                fetchAccounts(true);
                result.failed(problem);
            }
        });
    }

    public void start(String acct, Result<CloudModel.Account> result) {
        accountAction(token -> mApi.start(token, acct), result);
    }

    public void stop(String acct, Result<CloudModel.Account> result) {
        accountAction(token -> mApi.stop(token, acct), result);
    }

    public void restart(String acct, Result<CloudModel.Account> result) {
        accountAction(token -> mApi.restart(token, acct), result);
    }

    /** Re-reads one account. */
    public void fetchAccount(String acct, Result<CloudModel.Account> result) {
        accountAction(token -> mApi.account(token, acct), result);
    }

    // -- Vault -----------------------------------------------------------------------------

    private CloudSeal.VaultKey mVault;
    private long mVaultAt;

    /** Cached for {@link #VAULT_FRESH_MS}; a key of another suite is refused. */
    private CloudSeal.VaultKey vaultKey() throws CloudProblem {
        // The key is cached for 300 s from the time it was fetched.
        if (mVault != null && System.currentTimeMillis() - mVaultAt < VAULT_FRESH_MS) {
            return mVault;
        }
        CloudSeal.VaultKey key = mApi.vaultKey();
        // Only this suite name is accepted. A key under any other suite throws before it is
        // cached, so the next call asks again.
        if (!"HPKE-P256-SHA256-AES128GCM".equals(key.alg)) {
            throw CloudProblem.failed("vault key of another suite");
        }
        mVault = key;
        mVaultAt = System.currentTimeMillis();
        return key;
    }

    /** Sealed rows are bound to the owner's user id, read from me() and cached with it. */
    private String owner(String token) throws CloudProblem {
        CloudModel.Me me = mMe;
        // An empty user id counts as unknown and forces a fresh me() read. That read runs on the
        // io thread and replaces the cached mMe.
        if (me != null && !me.userId.isEmpty()) {
            return me.userId;
        }
        mMe = mApi.me(token);
        return mMe.userId;
    }

    /**
     * Sends one console line, trimmed. A line CloudText flags as sensitive goes out sealed
     * to the vault key, bound to the account's server.
     */
    public void send(String acct, String line, Result<Void> result) {
        // The text is trimmed before both the local check and the sensitivity test, so both judge
        // the same text that is sent.
        String text = line.trim();
        run(token -> {
            // Refused here rather than round-tripped for a 400.
            CloudText.Problem problem = CloudText.check(text);
            if (problem != null) {
                JsonObject reason = new JsonObject();
                reason.addProperty("reason", problem.code);
                throw new CloudProblem(
                    CloudProblem.Kind.REFUSED,
                    400,
                    "invalid_command",
                    0L,
                    reason
                );
            }
            if (!CloudText.looksSensitive(text)) {
                mApi.sendLine(token, acct, text);
                return null;
            }
            // The seal is bound to the account's server, so the account has to be known.
            CloudModel.Account old = account(acct);
            // The cached account is preferred. An account missing from the last load costs one
            // extra read, and if that read fails the line is not sent.
            CloudModel.Account row = old != null ? old : mApi.account(token, acct);
            // The AAD binds owner, account, the "console" kind and the account's server. A row
            // sealed here opens only for that same combination.
            String aad = CloudSeal.sealAad(owner(token), acct, "console", row.server);
            try {
                mApi.sendSealed(token, acct, CloudSeal.seal(vaultKey(), text, aad));
                return null;
            } catch (CloudSeal.SealException e) {
                throw CloudProblem.failed("seal " + e.error);
            }
        }, result);
    }

    // -- Console history ------------------------------------------------------------------

    public void logs(String acct, long since, long until, String cursor, Result<CloudModel.LogPage> result) {
        // The page size is fixed at 500 lines here.
        run(token -> mApi.logs(token, acct, since, until, 500, cursor), result);
    }

    /** Asks the server to reveal a sealed value, encrypted to a one-off key generated here. */
    public void reveal(String acct, String key, Result<String> result) {
        run(token -> {
            // A new key pair is generated for every reveal. Only its public half leaves the
            // device.
            CloudSeal.RevealKey pair = CloudSeal.RevealKey.generate();
            CloudApi.Revealed out = mApi.reveal(token, acct, key, pair.publicKey());
            try {
                // The reveal AAD includes the nonce the server returned, so the answer opens only
                // with that nonce.
                return pair.open(out.revealed, CloudSeal.revealAad(owner(token), acct, key, out.nonce));
            } catch (CloudSeal.SealException e) {
                // An answer that can't be opened is refused rather than returned.
                JsonObject body = new JsonObject();
                body.addProperty("reason", "unreadable");
                throw new CloudProblem(CloudProblem.Kind.REFUSED, 409, "secret_unreadable", 0L, body);
            }
        }, result);
    }

    // -- Versions -------------------------------------------------------------------------

    private CloudModel.Versions mVersions;
    private long mVersionsAt;

    /** The versions the server offers, cached for {@link #VERSIONS_FRESH_MS}. */
    public void versions(Result<CloudModel.Versions> result) {
        CloudModel.Versions cached = mVersions;
        // A call within 300 s is answered synchronously from the cache. Concurrent misses each
        // fetch.
        if (cached != null && System.currentTimeMillis() - mVersionsAt < VERSIONS_FRESH_MS) {
            result.ok(cached);
            return;
        }
        mIo.execute(() -> {
            try {
                CloudModel.Versions fresh = mApi.versions();
                mMain.post(() -> {
                    mVersions = fresh;
                    mVersionsAt = System.currentTimeMillis();
                    result.ok(fresh);
                });
            } catch (CloudProblem problem) {
                mMain.post(() -> result.failed(problem));
            }
        });
    }

    // -- Edit -----------------------------------------------------------------------------

    /** What a save came back with. */
    public static final class SaveOutcome {
        public final CloudModel.Account saved;
        public final CloudModel.Account conflict;
        public final List<CloudEdit.Issue> issues;

        SaveOutcome(CloudModel.Account saved, CloudModel.Account conflict, List<CloudEdit.Issue> issues) {
            this.saved = saved;
            this.conflict = conflict;
            this.issues = issues;
        }
    }

    /**
     * Saves the edit screen's changes against a fresh read of the account; a revision
     * that moved since {@code base} comes back as a conflict.
     * <p>
     * A null server means "leave it where it is".
     */
    public void save(
        CloudModel.Account base,
        String ign,
        String serverText,
        int port,
        String version,
        String placeholderId,
        CloudEdit.Config edit,
        Result<SaveOutcome> result
    ) {
        run(token -> {
            CloudServer server = null;
            // With no server text, the server and the port are both left unchecked, and the server
            // is not changed.
            if (serverText != null) {
                CloudServer.Host checked = CloudServer.normalizeHost(serverText);
                if (checked.value == null) {
                    return new SaveOutcome(
                        null,
                        null,
                        Collections.singletonList(
                            new CloudEdit.Issue(
                                "general",
                                -1,
                                "server",
                                checked.problem == CloudServer.Problem.DOT ? "dot" : checked.problem == CloudServer.Problem.PRIVATE ? "private" : "format"
                            )
                        )
                    );
                }
                if (CloudServer.checkPort(port) != null) {
                    return new SaveOutcome(
                        null,
                        null,
                        Collections.singletonList(new CloudEdit.Issue("general", -1, "port", "port"))
                    );
                }
                server = new CloudServer(checked.value, port);
            }

            // The revision is checked against this read, not the one the screen opened with.
            CloudModel.Account current = mApi.account(token, base.id);
            if (current.rev != base.rev) {
                return new SaveOutcome(null, current, Collections.emptyList());
            }

            // This compares against the server read just now. Entering the current server again is
            // not treated as a switch.
            boolean switching = server != null && !server.equals(current.server);

            // Rows sealed to the old server can't be opened on the new one, so a server
            // switch rebuilds the current config and re-seals it for the new server.
            CloudEdit.Config src = edit;
            // The config is rebuilt only when there is no edit, the server is switching, and the
            // account holds a secret. With an edit present, the edit is what gets re-sealed.
            if (src == null && switching && hasSecrets(current)) {
                src = CloudEdit.from(current.config);
            }

            JsonObject config = null;
            if (src != null) {
                // Secrets are bound to the owner, the account and the server they are sealed for.
                CloudServer bindTo = switching ? server : current.server;
                CloudSeal.VaultKey key = vaultKey();
                String owner = owner(token);
                String acct = current.id;
                CloudEdit.Built built = null;
                try {
                    final CloudServer sealTo = bindTo;
                    built = CloudEdit.build(
                        src,
                        limits(),
                        checks(current),
                        switching,
                        (String plaintext, String kind) -> CloudSeal.seal(
                            key,
                            plaintext,
                            CloudSeal.sealAad(owner, acct, kind, sealTo)
                        ),
                        current.config.fingerprints()
                    );
                } catch (CloudSeal.SealException e) {
                    throw CloudProblem.failed("seal " + e.error);
                }
                // Build issues end the save before any PATCH is sent. The returned outcome has
                // neither a saved account nor a conflict.
                if (!built.issues.isEmpty()) {
                    return new SaveOutcome(null, null, built.issues);
                }
                config = built.config;
            }

            JsonObject body = CloudEdit.patch(
                current,
                ign,
                switching ? server : null,
                version,
                placeholderId,
                config
            );
            // An empty patch sends nothing. The fresh read is returned as the saved account, so
            // the caller still gets the current revision.
            if (body.size() == 0) {
                return new SaveOutcome(current, null, Collections.emptyList());
            }
            try {
                return new SaveOutcome(
                    mApi.patchAccount(token, current.id, current.rev, body),
                    null,
                    Collections.emptyList()
                );
            } catch (CloudProblem problem) {
                // Field-level refusals are checked before the conflict case. A refusal that maps
                // to issues is never reported as a conflict.
                List<CloudEdit.Issue> issues = CloudEdit.fromRefusal(problem);
                if (issues != null) {
                    return new SaveOutcome(null, null, issues);
                }
                if (problem.kind == CloudProblem.Kind.CONFLICT) {
                    return new SaveOutcome(
                        null,
                        mApi.account(token, current.id),
                        Collections.emptyList()
                    );
                }
                throw problem;
            }
        }, new Result<SaveOutcome>() {
            @Override
            public void ok(SaveOutcome out) {
                if (out.saved != null) {
                    store(out.saved);
                }
                // A conflict carries the fresh account; keep it too.
                if (out.conflict != null) {
                    // The conflict account is stored through store(), so it reaches the list only
                    // when the account is already in it.
                    store(out.conflict);
                }
                result.ok(out);
            }

            @Override
            public void failed(CloudProblem problem) {
                result.failed(problem);
            }
        });
    }

    /** Whether any command payload or rule reply is a secret. */
    private static boolean hasSecrets(CloudModel.Account account) {
        for (CloudModel.CommandView cmd : account.config.commands) {
            if (cmd.payload.secret) {
                return true;
            }
        }
        for (CloudModel.RuleView rule : account.config.rules) {
            if (rule.reply.secret) {
                return true;
            }
        }
        return false;
    }

    // -- Inventory mode ---------------------------------------------------------------------

    /** Flips only the inventory flag, on a fresh read of the account. */
    public void setInventory(String acct, boolean inventory, Result<SaveOutcome> result) {
        run(token -> {
            // One retry when the PATCH collides with another edit.
            int attempt = 0;
            // The loop starts again from a fresh read. A second conflict, once attempt is 1, falls
            // through to the refusal mapping or is thrown.
            while (true) {
                CloudModel.Account current = mApi.account(token, acct);
                CloudEdit.Config edit = CloudEdit.from(current.config);
                edit.inventory = inventory;

                List<CloudEdit.Issue> refused = CloudEdit.validate(edit, limits(), checks(current));
                if (!refused.isEmpty()) {
                    return new SaveOutcome(null, null, refused);
                }

                // Nothing is sealed here: a sealer call fails instead.
                CloudEdit.Built built;
                try {
                    built = CloudEdit.build(
                        edit,
                        limits(),
                        checks(current),
                        false,
                        (String plaintext, String kind) -> {
                            throw new CloudSeal.SealException(CloudSeal.Error.KEY);
                        },
                        current.config.fingerprints()
                    );
                } catch (CloudSeal.SealException e) {
                    throw CloudProblem.failed("seal " + e.error);
                }
                // Success is judged by the config, not by the issues list. A null config returns
                // whatever issues the build gave.
                if (built.config == null) {
                    return new SaveOutcome(null, null, built.issues);
                }
                try {
                    JsonObject body = CloudEdit.patch(current, null, null, null, null, built.config);
                    return new SaveOutcome(
                        mApi.patchAccount(token, acct, current.rev, body),
                        null,
                        Collections.emptyList()
                    );
                } catch (CloudProblem problem) {
                    if (problem.kind == CloudProblem.Kind.CONFLICT && attempt == 0) {
                        attempt++;
                        continue;
                    }
                    List<CloudEdit.Issue> refusal = CloudEdit.fromRefusal(problem);
                    if (refusal != null) {
                        return new SaveOutcome(null, null, refusal);
                    }
                    throw problem;
                }
            }
        }, new Result<SaveOutcome>() {
            @Override
            public void ok(SaveOutcome out) {
                if (out.saved != null) {
                    store(out.saved);
                }
                result.ok(out);
            }

            @Override
            public void failed(CloudProblem problem) {
                result.failed(problem);
            }
        });
    }

    // -- Fleet layer ------------------------------------------------------------------------

    /**
     * Runs the action on every account in order and reports what each came back with.
     * A signed-out answer aborts the run; any other failure is recorded and the run
     * goes on.
     */
    public void bulk(CloudBulk.Action action, List<String> accounts, Result<CloudBulk.Outcome> result) {
        run(token -> {
            CloudBulk.Outcome out = new CloudBulk.Outcome();
            // Accounts are processed one after another on one io thread, in list order. A stop on
            // one account never overlaps a start on another.
            for (String acct : accounts) {
                try {
                    CloudModel.Account after = null;
                    switch (action) {
                        case STOP:
                            after = mApi.stop(token, acct);
                            break;
                        case RESTART:
                            after = mApi.restart(token, acct);
                            break;
                        default:
                            after = mApi.start(token, acct);
                            break;
                    }
                    out.ok();
                    CloudModel.Account account = after;
                    // Each account is stored as soon as its answer arrives. The caller's ok only
                    // comes after every account has run.
                    mMain.post(() -> store(account));
                } catch (CloudProblem problem) {
                    if (problem.kind == CloudProblem.Kind.SIGNED_OUT) {
                        // A signed-out answer is rethrown, so the outcome so far is lost and run()
                        // handles the session. Other failures are counted under their code.
                        throw problem;
                    }
                    out.fail(problem.code);
                }
            }
            return out;
        }, new Result<CloudBulk.Outcome>() {
            @Override
            public void ok(CloudBulk.Outcome out) {
                // The accounts are refetched on both outcomes, because some accounts may have
                // changed even when the run aborted.
                mFetchedAt = 0L;
                fetchAccounts(true);
                result.ok(out);
            }

            @Override
            public void failed(CloudProblem problem) {
                mFetchedAt = 0L;
                fetchAccounts(true);
                result.failed(problem);
            }
        });
    }

    /**
     * Pushes the source's configuration onto each target as one PATCH apiece, retrying
     * once on a conflict. Secrets are sealed per target, bound to the target's server, or
     * to the source's when the server is copied too.
     */
    public void copySettings(
        CloudModel.Account source,
        List<String> targets,
        boolean server,
        Map<String, Map<String, String>> values,
        Result<CloudBulk.Outcome> result
    ) {
        run(token -> {
            CloudBulk.Outcome out = new CloudBulk.Outcome();
            // The vault key and owner are read once for the whole run. A failure here fails the
            // run before any target is touched.
            CloudSeal.VaultKey key = vaultKey();
            String owner = owner(token);
            for (String acct : targets) {
                Map<String, String> targetValues = values.get(acct);
                if (targetValues == null) {
                    // A target with no entry gets the copied config with no per-target values.
                    targetValues = Collections.emptyMap();
                }
                CloudEdit.Config edit = CloudBulk.copied(source.config, targetValues);

                boolean done = false;
                // There are at most two attempts per target. The continue is taken only on a
                // first-attempt conflict, and every other outcome sets done.
                for (int attempt = 0; attempt < 2 && !done; attempt++) {
                    try {
                        CloudModel.Account current = mApi.account(token, acct);
                        // When the server is copied, seals are bound to the source's server,
                        // because that is the server the target will have after the PATCH.
                        CloudServer bind = server ? source.server : current.server;
                        CloudEdit.Built built = null;
                        try {
                            final CloudServer sealTo = bind;
                            built = CloudEdit.build(
                                edit,
                                limits(),
                                checks(current),
                                false,
                                (String plaintext, String kind) -> CloudSeal.seal(
                                    key,
                                    plaintext,
                                    CloudSeal.sealAad(owner, acct, kind, sealTo)
                                ),
                                Collections.emptyMap()
                            );
                        } catch (CloudSeal.SealException e) {
                            throw CloudProblem.failed("seal " + e.error);
                        }
                        if (built.config == null) {
                            out.fail("invalid_config");
                            done = true;
                            // This break leaves only the attempt loop. The run goes on with the
                            // next target.
                            break;
                        }

                        JsonObject body = CloudBulk.patch(
                            current,
                            built.config,
                            // Server and version are only sent when they differ from the target's.
                            server && !source.server.equals(current.server)
                                ? source.server
                                : null,
                            server && !source.version.equals(current.version)
                                ? source.version
                                : null
                        );
                        CloudModel.Account after = mApi.patchAccount(token, acct, current.rev, body);
                        out.ok();
                        done = true;
                        mMain.post(() -> store(after));
                    } catch (CloudProblem problem) {
                        if (problem.kind == CloudProblem.Kind.SIGNED_OUT) {
                            throw problem;
                        }
                        if (problem.kind == CloudProblem.Kind.CONFLICT && attempt == 0) {
                            continue;
                        }
                        out.fail(problem.code);
                        done = true;
                    }
                }
            }
            return out;
        }, new Result<CloudBulk.Outcome>() {
            @Override
            public void ok(CloudBulk.Outcome out) {
                mFetchedAt = 0L;
                fetchAccounts(true);
                result.ok(out);
            }

            @Override
            public void failed(CloudProblem problem) {
                result.failed(problem);
            }
        });
    }

    // -- Site -----------------------------------------------------------------------------

    /** Opens a site page in the browser, or only logs its URL when the debug settings ask for that. */
    public void openSite(Activity activity, String path) {
        String url = mApi.siteUrl(CloudApi.sitePath(path, CloudWords.lang(activity)));
        if (mDebug.logBrowser) {
            Log.i(TAG, "site page: " + url);
        } else {
            SocialService.openBrowser(activity, url);
        }
    }

    // -- Notification prefs ----------------------------------------------------------------

    public void notifyPrefs(Result<CloudModel.NotifyPrefs> result) {
        run(mApi::notifications, result);
    }

    public void putNotifyPrefs(CloudModel.NotifyPrefs prefs, Result<CloudModel.NotifyPrefs> result) {
        run(token -> mApi.putNotifications(token, prefs), result);
    }

    // -- Plus ----------------------------------------------------------------------------

    /** The last Plus document seen per account. */
    private final java.util.Map<String, CloudModel.PlusDoc> mPlusDocs = new java.util.HashMap<>();

    /** Fetches the account's Plus document and keeps it. */
    public void plus(String acct, Result<CloudModel.PlusDoc> result) {
        run(token -> mApi.plus(token, acct), keepDoc(acct, result));
    }

    /** Writes the whole document against the {@code base} revision. */
    public void putPlus(
        String acct,
        long base,
        JsonObject doc,
        Result<CloudModel.PlusDoc> result
    ) {
        run(token -> mApi.putPlus(token, acct, base, doc), keepWritten(acct, result));
    }

    /* The setup draft, kept in prefs. */

    public JsonObject setupDraft(String acct) {
        return mPrefs.setupDraft(acct);
    }

    public void setSetupDraft(String acct, JsonObject draft) {
        mPrefs.setSetupDraft(acct, draft);
    }

    /** The last document seen for the account, from memory. */
    public CloudModel.PlusDoc lastPlus(String acct) {
        return mPlusDocs.get(acct);
    }

    private Result<CloudModel.PlusDoc> keepWritten(String acct, Result<CloudModel.PlusDoc> result) {
        return new Result<CloudModel.PlusDoc>() {
            @Override
            public void ok(CloudModel.PlusDoc doc) {
                // A write's answer is merged over the last known document.
                CloudModel.PlusDoc prior = mPlusDocs.get(acct);
                // The write's answer is laid over the last document seen. With none, it is kept as
                // it came.
                doc = prior != null ? prior.after(doc) : doc;
                rememberDoc(acct, doc);
                result.ok(doc);
            }

            @Override
            public void failed(CloudProblem problem) {
                result.failed(problem);
            }
        };
    }

    private Result<CloudModel.PlusDoc> keepDoc(String acct, Result<CloudModel.PlusDoc> result) {
        return new Result<CloudModel.PlusDoc>() {
            @Override
            public void ok(CloudModel.PlusDoc doc) {
                rememberDoc(acct, doc);
                result.ok(doc);
            }

            @Override
            public void failed(CloudProblem problem) {
                result.failed(problem);
            }
        };
    }

    /** Keeps the document and remembers the names of its custom items. */
    public void rememberDoc(String acct, CloudModel.PlusDoc doc) {
        mPlusDocs.put(acct, doc);
        java.util.Map<String, String[]> known = new java.util.HashMap<>();
        for (JsonObject custom : gg.melnonix.mobile.social.Json.objects(doc.config, "customItems")) {
            String k = gg.melnonix.mobile.social.Json.str(custom, "k");
            String name = gg.melnonix.mobile.social.Json.str(custom, "name");
            if (k == null || name == null || name.isEmpty()) {
                continue;
            }
            // The name is stored in both slots of the pair itself uses for {tr, en}, because a
            // custom item has one label.
            known.put(acct + "|custom:" + k, new String[]{name, name});
        }
        mPrefs.rememberItems(known);
    }

    public void checkOrder(String acct, String ign, String key, Result<PlusModel.Check> result) {
        checkOrder(acct, ign, key, false, result);
    }

    public void checkOrder(String acct, String ign, String key, boolean strict, Result<PlusModel.Check> result) {
        run(token -> mApi.checkOrder(token, acct, ign, key, strict), result);
    }

    public void postOrder(String acct, long base, JsonObject order, JsonArray items, JsonObject mode, Result<PlusModel.Written> result) {
        run(token -> mApi.postOrder(token, acct, base, order, items, mode), result);
    }

    public void patchOrder(String acct, long base, String id, JsonObject body, Result<PlusModel.Written> result) {
        run(token -> mApi.patchOrder(token, acct, base, id, body), result);
    }

    public void deleteOrder(String acct, long base, String id, Result<PlusModel.Written> result) {
        run(token -> mApi.deleteOrder(token, acct, base, id), result);
    }

    public void pick(String acct, int id, String ign, Long expiresAt, String choice, Result<PlusModel.Pick> result) {
        run(token -> mApi.pick(token, acct, id, ign, expiresAt, choice), result);
    }

    /** The audit entries kept locally for the account. */
    public void keptAudit(String account, Result<List<PlusModel.AuditEntry>> result) {
        mIo.execute(() -> {
            PlusAuditCache local = auditCache();
            // With no cache, an empty list comes back. Rows are read against server time.
            List<PlusModel.AuditEntry> kept = local == null ? Collections.emptyList() : local.read(account, nowMs());
            mMain.post(() -> result.ok(kept));
        });
    }

    /** The local audit cache, opened once. */
    private PlusAuditCache mAuditCache;

    private synchronized PlusAuditCache auditCache() {
        if (mAuditCache == null) {
            mAuditCache = new PlusAuditCache(new java.io.File(mApp.getFilesDir(), "plus-audit"));
        }
        return mAuditCache;
    }

    /** One audit page; its entries are merged into the local cache. */
    public void audit(String acct, Long before, String cursor, Result<PlusModel.AuditPage> result) {
        run(token -> {
            // The page size is fixed at 100 here.
            PlusModel.AuditPage page = mApi.audit(token, acct, before, null, 100, cursor);
            PlusAuditCache local = auditCache();
            if (local != null) {
                local.merge(acct, page.items, nowMs());
            }
            return page;
        }, result);
    }

    public void receipts(String acct, String cursor, Result<PlusModel.ReceiptPage> result) {
        run(token -> mApi.receipts(token, acct, cursor), result);
    }

    /** Item data per account, loaded once; callers during a load wait for the same answer. */
    public void itemData(String acct, Result<ItemData> result) {
        // Account-less data is stored and waited on under "", matching cachedItemData.
        String key = acct == null ? "" : acct;
        ItemData cached = mItemData.get(key);
        if (cached != null) {
            result.ok(cached);
            return;
        }
        // While a load is in flight, later callers join its list and get the same answer. No
        // second load starts.
        List<Result<ItemData>> waiting = mItemDataWaiting.get(key);
        if (waiting != null) {
            waiting.add(result);
            return;
        }
        waiting = new ArrayList<>();
        waiting.add(result);
        mItemDataWaiting.put(key, waiting);
        mIo.execute(() -> {
            ItemData loaded = null;
            try {
                loaded = itemStore().load(acct);
                if (loaded != null) {
                    loaded.warm(CloudWords.lang(mApp));
                }
            } catch (Throwable e) {
                // Every waiting caller gets a failure instead.
                loaded = null;
                Log.w(TAG, "item data not read: " + e.getClass().getSimpleName());
            }
            ItemData fetched = loaded;
            mMain.post(() -> {
                List<Result<ItemData>> pending = mItemDataWaiting.remove(key);
                if (fetched != null) {
                    // Only a loaded result is cached. After a failure the key holds nothing, so
                    // the next call tries again.
                    mItemData.put(key, fetched);
                }
                if (pending != null) {
                    for (Result<ItemData> r : pending) {
                        if (fetched != null) {
                            r.ok(fetched);
                        } else {
                            r.failed(CloudProblem.unavailable("item data"));
                        }
                    }
                }
            });
        });
    }

    public ItemData cachedItemData(String acct) {
        return mItemData.get(acct == null ? "" : acct);
    }

    private synchronized ItemDataStore itemStore() {
        if (mItemStore == null) {
            mItemStore = mDebug.itemData == null
                ? new ItemDataStore(mApp.getCacheDir(), mApi.client())
                : new ItemDataStore(mApp.getCacheDir(), mApi.client(), mDebug.itemData);
        }
        return mItemStore;
    }

    /**
     * A display name for an item key. Custom items come from the Plus document, then the
     * remembered label, then a neutral fallback; other items from loaded item data
     * (remembered in prefs the first time each is named), then the stored names.
     */
    public String itemName(String acct, String key, String lang) {
        if (key.startsWith("custom:")) {
            // 7 is the length of "custom:", so "custom:ab12" looks up "ab12".
            String uid = key.substring(7);
            CloudModel.PlusDoc doc = acct == null ? null : mPlusDocs.get(acct);
            if (doc != null) {
                for (JsonObject c : gg.melnonix.mobile.social.Json.objects(doc.config, "customItems")) {
                    if (uid.equals(gg.melnonix.mobile.social.Json.str(c, "k"))) {
                        String label = gg.melnonix.mobile.social.Json.str(c, "name");
                        if (label != null && !label.isEmpty()) {
                            return label;
                        }
                    }
                }
            }
            // The prefs key matches the "acct|custom:k" form written by rememberDoc.
            String remembered = acct == null ? null : mPrefs.rememberedName(acct + '|' + key, lang);
            return remembered != null ? remembered : mApp.getString(R.string.projects_plus_custom_item);
        }
        // The first loaded data set that knows the key wins. Which one that is follows HashMap
        // order, not account order.
        for (ItemData data : mItemData.values()) {
            String name = data.name(key, lang);
            if (name != null) {
                // Each key is written to prefs at most once per process. The set is never cleared,
                // even by forget.
                if (mNamedItems.add(key)) {
                    java.util.Map<String, String[]> known = new java.util.HashMap<>();
                    String tr = data.name(key, "tr");
                    String en = data.name(key, "en");
                    // The pair is stored as {tr, en}, and either one falls back to the name found
                    // in the requested language.
                    known.put(key, new String[]{tr != null ? tr : name, en != null ? en : name});
                    mPrefs.rememberItems(known);
                }
                return name;
            }
        }
        return mPrefs.itemName(key, lang);
    }

    public void control(String acct, String verb, String value, Result<JsonObject> result) {
        run(token -> mApi.plusControl(token, acct, verb, value), new Result<JsonObject>() {
            @Override
            public void ok(JsonObject status) {
                // The answer's ai block is folded into the stored account.
                JsonObject ai = gg.melnonix.mobile.social.Json.obj(status, "ai");
                CloudModel.Account account = account(acct);
                if (ai != null && account != null) {
                    // This is stored only when the answer has an ai block and the account is in
                    // the current list.
                    store(account.withAi(ai));
                }
                result.ok(status);
            }

            @Override
            public void failed(CloudProblem problem) {
                result.failed(problem);
            }
        });
    }

    public void refusalReport(String acct, String reason, Result<JsonObject> result) {
        run(token -> mApi.refusalReport(token, acct, reason), result);
    }

    public void approvals(String acct, Result<List<CloudModel.Approval>> result) {
        run(token -> mApi.approvals(token, acct), result);
    }

    public void decide(String acct, String id, boolean approve, Long base, Result<CloudModel.Approval> result) {
        run(token -> mApi.decide(token, acct, id, approve, base), new Result<CloudModel.Approval>() {
            @Override
            public void ok(CloudModel.Approval value) {
                // The notification goes, and the pending count follows on the refetch.
                CloudNotifications.cancelApproval(mApp, id);
                // The refetch brings the new pending approval count into the account list.
                mFetchedAt = 0L;
                fetchAccounts(true);
                result.ok(value);
            }

            @Override
            public void failed(CloudProblem problem) {
                // Already closed on the server: the notification goes too.
                if (problem.is("approval_closed")) {
                    CloudNotifications.cancelApproval(mApp, id);
                }
                result.failed(problem);
            }
        });
    }

    public void quota(String acct, Result<CloudModel.QuotaView> result) {
        run(token -> mApi.quota(token, acct), result);
    }

    public void dealSummary(String acct, Result<CloudApi.DealSummary> result) {
        run(token -> mApi.dealSummary(token, acct), result);
    }

    public void weekly(Result<List<CloudModel.WeeklyAccount>> result) {
        run(mApi::weekly, result);
    }

    /** Reads the inbox and updates the account's unread and waiting counts from it. */
    public void inbox(
        String acct,
        Result<CloudApi.InboxList> result
    ) {
        run(token -> mApi.inbox(token, acct, null), new Result<CloudApi.InboxList>() {
            @Override
            public void ok(CloudApi.InboxList list) {
                int total = 0;
                for (CloudModel.InboxThread thread : list.threads) {
                    total += thread.unread;
                }
                // Unread is the sum over every thread in this read.
                setUnread(acct, total);
                setWaiting(acct, CloudModel.InboxThread.waiting(list.threads));
                result.ok(list);
            }

            @Override
            public void failed(CloudProblem problem) {
                result.failed(problem);
            }
        });
    }

    public void thread(
        String acct,
        String id,
        Result<CloudModel.InboxPage> result
    ) {
        run(token -> mApi.thread(token, acct, id, null), result);
    }

    public void reply(
        String acct,
        String id,
        String body,
        Result<CloudModel.InboxLine> result
    ) {
        run(token -> mApi.reply(token, acct, id, body), result);
    }

    /** Marks a thread read up to {@code at}; a failure is only logged. */
    public void markRead(String acct, String id, long at) {
        run(token -> {
            mApi.markRead(token, acct, id, at);
            return null;
        }, new Result<Object>() {
            @Override
            public void failed(CloudProblem problem) {
                Log.i(TAG, "read mark not sent: " + problem.kind);
            }

            @Override
            public void ok(Object value) {
            }
        });
    }

    public void handBack(String acct, String id, Result<Void> result) {
        run(token -> {
            mApi.handBack(token, acct, id);
            return null;
        }, result);
    }

    // -- History + downgrade -----------------------------------------------------

    public void history(String acct, Result<List<CloudModel.HistoryEntry>> result) {
        run(token -> mApi.history(token, acct), result);
    }

    /** A restore's answer is kept like any write. */
    public void restore(String acct, long base, long to, Result<CloudModel.PlusDoc> result) {
        run(token -> mApi.restore(token, acct, base, to), keepWritten(acct, result));
    }

    public void downgradePreview(String acct, Result<CloudModel.DowngradePreview> result) {
        run(token -> mApi.downgradePreview(token, acct), result);
    }

    public void downgrade(String acct, Result<CloudModel.Account> result) {
        accountAction(token -> mApi.downgrade(token, acct), result);
    }

    // -- Live -------------------------------------------------------------------------------

    public LiveHandle watch(String acct, boolean ai, LiveListener listener) {
        return watch(acct, ai, listener, null);
    }

    public LiveHandle watch(String acct, boolean ai, LiveListener listener, InventoryListener inventory) {
        return watch(acct, ai, listener, inventory, null);
    }

    public LiveHandle watch(
        String acct,
        boolean ai,
        LiveListener listener,
        InventoryListener inventory,
        MovementListener movement
    ) {
        return watch(acct, ai, listener, inventory, movement, null);
    }

    public LiveHandle watchAuto(String acct, LiveListener listener, AutoListener auto) {
        return watch(acct, false, listener, null, null, auto);
    }

    /**
     * @param ai whether the handle receives Plus events (audit, orders).
     * @return null when the account or its host is unknown
     */
    private LiveHandle watch(String acct, boolean ai, LiveListener listener, InventoryListener inventory, MovementListener movement, AutoListener auto) {
        CloudModel.Account account = account(acct);
        // An account without a host cannot be watched, and the caller gets null.
        if (account == null || account.host == null) {
            return null;
        }
        // Accounts on one host share this socket, and a new one is made only for a host not yet
        // connected.
        HostSocket socket = mSockets.get(account.host);
        if (socket == null) {
            socket = new HostSocket(account.host);
            mSockets.put(account.host, socket);
        }
        // Joining cancels a pending idle close.
        mMain.removeCallbacks(socket.closeIdle);

        LiveHandle handle = new LiveHandle(acct, ai, listener, inventory, movement, auto);
        socket.handles.add(handle);
        // A socket without a connection sends every watch and grant from its handles in connect().
        // An open one only needs this handle's.
        if (socket.live == null) {
            socket.connect();
        } else {
            // An open socket takes the new watch and its grants at once.
            socket.live.watch(acct, ai);

            if (inventory != null) {
                socket.live.inventory(acct, true);
            }

            if (movement != null) {
                socket.live.movement(acct, true);
            }

            if (auto != null) {
                socket.live.auto(acct, true);
            }
            // A handle joining an open socket gets the last broadcast state at once, since no new
            // broadcast may follow.
            listener.liveState(socket.state);
        }
        return handle;
    }

    /** Sends one automator op; no answer within {@link #MOVE_ANSWER_MS} counts as host_offline. */
    private void sendAutoOp(LiveHandle handle, AutoOp op, AutoAnswer answer) {
        CloudModel.Account account = account(handle.acct);
        HostSocket socket = account == null || account.host == null ? null : mSockets.get(account.host);
        // One counter serves automator, movement and inventory ops; the letter prefix tells the
        // kinds apart. It wraps to 0 after 999,999,999. Ids are written in base 36, so 35 gives
        // "fz" and 36 gives "f10". Only the main thread touches the counter.
        mMoveCounter = (mMoveCounter + 1L) % 1000000000L;
        String id = "f" + Long.toString(mMoveCounter, 36);
        if (socket == null || socket.live == null || !socket.live.send(op.frame(handle.acct, id))) {
            mMain.post(() -> answer.answered(AutoFrames.Error.of("host_offline")));
            return;
        }
        mAutoOps.put(id, answer);
        mAutoOpHosts.put(id, socket.host);
        // The timeout acts only while the id is still in the host map. An answer, or failMoves,
        // removes it first, so the waiter is answered exactly once.
        mMain.postDelayed(() -> {
            if (mAutoOpHosts.containsKey(id)) {
                mAutoOpHosts.remove(id);
                AutoAnswer waiter = mAutoOps.remove(id);
                if (waiter != null) {
                    waiter.answered(AutoFrames.Error.of("host_offline"));
                }
            }
        }, MOVE_ANSWER_MS);
    }

    /** Sends one movement op; no answer within {@link #MOVE_ANSWER_MS} counts as host_offline. */
    private void sendMoveOp(LiveHandle handle, MoveOp op, MoveAnswer answer) {
        CloudModel.Account account = account(handle.acct);
        HostSocket socket = account == null || account.host == null ? null : mSockets.get(account.host);
        // This counter is shared with automator and inventory ops, so movement ids are not
        // consecutive. The "v" prefix keeps them apart from the other kinds.
        mMoveCounter = (mMoveCounter + 1L) % 1000000000L;
        String id = "v" + Long.toString(mMoveCounter, 36);
        if (socket == null || socket.live == null || !socket.live.send(op.frame(handle.acct, id))) {
            mMain.post(() -> answer.answered(MoveFrames.Error.of("host_offline")));
            return;
        }
        mMoveOps.put(id, answer);
        mMoveOpHosts.put(id, socket.host);
        // The timeout acts only while the id is still in the host map. moveResult or failMoves
        // removes it first, so the waiter never hears twice.
        mMain.postDelayed(() -> {
            if (mMoveOpHosts.containsKey(id)) {
                mMoveOpHosts.remove(id);
                MoveAnswer waiter = mMoveOps.remove(id);
                if (waiter != null) {
                    waiter.answered(MoveFrames.Error.of("host_offline"));
                }
            }
        }, MOVE_ANSWER_MS);
    }

    /** Sends one inventory op; answered by the host, or by {@link #failMoves} when its socket dies. */
    private void sendMove(LiveHandle handle, InvOp op, InvQueue.Answer answer) {
        CloudModel.Account account = account(handle.acct);
        HostSocket socket = account == null || account.host == null ? null : mSockets.get(account.host);
        // This counter is shared with automator and movement ops. Inventory ids carry the "m"
        // prefix.
        mMoveCounter = (mMoveCounter + 1L) % 1000000000L;
        String id = "m" + Long.toString(mMoveCounter, 36);
        if (socket == null || socket.live == null || !socket.live.send(op.frame(handle.acct, id))) {
            mMain.post(() -> answer.answered(InvFrames.Error.of("host_offline")));
            return;
        }
        // Inventory ops get no timeout. They wait for invResult, or for failMoves when the socket
        // to their host ends or is closed.
        mMoves.put(id, answer);
        mMoveHosts.put(id, socket.host);
    }

    /** The socket to this host died: its pending ops answer {@code host_offline}. */
    private void failMoves(String host) {
        // The ids are copied so entries can be removed during the loop. Only ops carried by this
        // host are touched.
        for (String id : new ArrayList<>(mMoveHosts.keySet())) {
            if (!host.equals(mMoveHosts.get(id))) continue;
            mMoveHosts.remove(id);
            InvQueue.Answer pend = mMoves.remove(id);
            if (pend != null) pend.answered(InvFrames.Error.of("host_offline"));
        }
        for (String id : new ArrayList<>(mMoveOpHosts.keySet())) {
            if (!host.equals(mMoveOpHosts.get(id))) continue;
            mMoveOpHosts.remove(id);
            MoveAnswer pend = mMoveOps.remove(id);
            if (pend != null) pend.answered(MoveFrames.Error.of("host_offline"));
        }
        for (String id : new ArrayList<>(mAutoOpHosts.keySet())) {
            if (!host.equals(mAutoOpHosts.get(id))) continue;
            mAutoOpHosts.remove(id);
            AutoAnswer pend = mAutoOps.remove(id);
            if (pend != null) pend.answered(AutoFrames.Error.of("host_offline"));
        }
    }

    /** Reconnects the account's socket now, with a fresh backoff. */
    public void reopen(String acct) {
        CloudModel.Account account = account(acct);
        HostSocket socket = account == null || account.host == null ? null : mSockets.get(account.host);
        if (socket == null) {
            return;
        }
        // The backoff is reset so that a later drop starts again from the shortest delay.
        socket.backoff.reset();
        socket.connect();
    }

    private void unwatch(LiveHandle handle) {
        for (HostSocket socket : new ArrayList<>(mSockets.values())) {
            if (!socket.handles.remove(handle)) {
                continue;
            }
            // The handle has already been removed, so this is empty exactly when it was the
            // account's last handle. In that case the whole watch goes and the grants are not
            // touched one by one.
            if (socket.of(handle.acct).isEmpty() && socket.live != null) {
                // The socket's last handle on this account: stop watching it.
                socket.live.unwatch(handle.acct);
            } else if (socket.live != null) {
                // Other handles hold the account: drop only the grants none of them wants.
                if (handle.inventory != null && !socket.wantsInventory(handle.acct)) {
                    socket.live.inventory(handle.acct, false);
                }
                if (handle.movement != null && !socket.wantsMovement(handle.acct)) {
                    socket.live.movement(handle.acct, false);
                }
                if (handle.auto != null && !socket.wantsAuto(handle.acct)) {
                    socket.live.auto(handle.acct, false);
                }
            }
            // Only the socket's last handle starts the grace timer. watch() cancels it when a
            // handle joins in time.
            if (socket.handles.isEmpty()) {
                // Closed after a grace period, so a quick re-entry keeps the socket.
                mMain.postDelayed(socket.closeIdle, LIVE_GRACE_MS);
            }
        }
    }

    /** How long a socket without handles stays open. */
    private static final long LIVE_GRACE_MS = 10_000L;

    private void closeAllLive() {
        for (HostSocket socket : new ArrayList<>(mSockets.values())) {
            // Both timers are cancelled so that no reconnect or idle close runs on a socket that
            // has left the map.
            mMain.removeCallbacks(socket.reconnect);
            mMain.removeCallbacks(socket.closeIdle);
            if (socket.live != null) {
                socket.live.close();
            }
            socket.live = null;
            // Pending ops for the host are answered host_offline before the handles are dropped.
            // LOST is broadcast while the handles can still hear it.
            failMoves(socket.host);
            socket.broadcast(Live.LOST);
            socket.handles.clear();
        }
        mSockets.clear();
    }

    /**
     * A notice frame from the socket: a cancel takes down the approval's notification, a
     * show is shown in-app when the activity has focus, else as a notification unless
     * it is quiet. Either way the accounts are refetched.
     */
    public void onSocketNotice(JsonObject frame, Activity activity) {
        CloudNotice notice = CloudNotice.fromSocket(frame);
        if (notice == null) {
            return;
        }
        // The decision is made at server time, not device time.
        CloudNotice.Decision decision = notice.decide(null, nowSeconds());
        if (decision.action == CloudNotice.Action.CANCEL) {
            String approval = notice.approvalId();
            if (approval != null) {
                CloudNotifications.cancelApproval(mApp, approval);
            }
            // A cancelled approval changes the pending counts, so the accounts are refetched
            // before returning.
            mFetchedAt = 0L;
            fetchAccounts(true);
            return;
        }
        if (decision.action == CloudNotice.Action.SHOW) {
            mFetchedAt = 0L;
            fetchAccounts(true);
            // A notice is shown in-app only when the activity is present, not finishing, and
            // focused. Only a notice shown that way is reported as seen.
            if (activity != null && !activity.isFinishing() && activity.hasWindowFocus()) {
                if (CloudNotifications.showInApp(activity, notice)) {
                    SocialService.get(mApp).sendAfkSeen(notice.id);
                }
            } else if (!notice.quiet) {
                CloudNotifications.show(mApp, notice, CloudPush.gameRunning(mApp));
            }
        }
    }

    /** One live connection per host, shared by every handle whose account lives there. */
    private final class HostSocket implements CloudLive.Listener {
        final Backoff backoff = new Backoff(new java.util.Random());
        final List<LiveHandle> handles = new ArrayList<>();
        /** The host this socket connects to. */
        final String host;
        /** The last state broadcast to the handles. */
        Live state = Live.CONNECTING;
        boolean online = true;
        CloudLive live;
        final Runnable reconnect = this::connect;
        final Runnable closeIdle = this::closeIfIdle;

        HostSocket(String host) {
            this.host = host;
        }

        void connect() {
            // Any pending scheduled reconnect is dropped first, so a manual reopen and a timer
            // never both open a socket.
            mMain.removeCallbacks(reconnect);
            // No connect happens while a connection exists or nobody is watching. reopen() on a
            // live socket therefore does nothing beyond resetting the backoff.
            if (live != null || handles.isEmpty()) {
                return;
            }

            String token = token();
            if (token == null) {
                broadcast(Live.SIGNED_OUT);
                return;
            }
            broadcast(Live.CONNECTING);

            live = CloudLive.open(mApi, token, host, this);
            // Watches first, then the inventory, movement and automator grants.
            for (LiveHandle handle : handles) {
                live.watch(handle.acct, handle.ai);
            }
            for (LiveHandle handle : handles) {
                if (handle.inventory != null) {
                    live.inventory(handle.acct, true);
                }
            }

            for (LiveHandle handle : handles) {
                if (handle.movement != null) {
                    live.movement(handle.acct, true);
                }
            }

            for (LiveHandle handle : handles) {
                if (handle.auto != null) {
                    live.auto(handle.acct, true);
                }
            }
        }

        /** Whether any handle still wants the inventory grant for the account. */
        boolean wantsInventory(String acct) {
            for (LiveHandle handle : handles) {
                if (handle.acct.equals(acct) && handle.inventory != null) return true;
            }
            return false;
        }

        boolean wantsMovement(String acct) {
            for (LiveHandle handle : handles) {
                if (handle.acct.equals(acct) && handle.movement != null) return true;
            }
            return false;
        }

        boolean wantsAuto(String acct) {
            for (LiveHandle handle : handles) {
                if (handle.acct.equals(acct) && handle.auto != null) return true;
            }
            return false;
        }

        @Override
        public void autoState(String acct, AutoFrames.Update update) {
            for (LiveHandle handle : of(acct)) {
                if (handle.auto != null) handle.auto.autoState(update);
            }
        }

        @Override
        public void autoResult(String id, AutoFrames.Error error) {
            // The host entry goes with the waiter, so the pending timeout finds nothing to answer.
            mAutoOpHosts.remove(id);
            AutoAnswer waiter = mAutoOps.remove(id);
            if (waiter != null) waiter.answered(error);
        }

        @Override
        public void moveState(String acct, MoveFrames.State state) {
            for (LiveHandle handle : of(acct)) {
                if (handle.movement != null) handle.movement.moveState(state);
            }
        }

        @Override
        public void position(String acct, MoveFrames.Pos pos) {
            for (LiveHandle handle : of(acct)) {
                if (handle.movement != null) handle.movement.position(pos);
            }
        }

        @Override
        public void moveResult(String id, MoveFrames.Error error) {
            // The host entry goes with the waiter, so the pending timeout finds nothing to answer.
            mMoveOpHosts.remove(id);
            MoveAnswer waiter = mMoveOps.remove(id);
            if (waiter != null) waiter.answered(error);
        }

        @Override
        public void invState(String acct, InvFrames.Status status) {
            for (LiveHandle handle : of(acct)) {
                if (handle.inventory != null) handle.inventory.invState(status);
            }
        }

        @Override
        public void inventory(String acct, InvFrames.Inv inventory) {
            for (LiveHandle handle : of(acct)) {
                if (handle.inventory != null) handle.inventory.inventory(inventory);
            }
        }

        @Override
        public void window(String acct, InvFrames.Win window) {
            for (LiveHandle handle : of(acct)) {
                if (handle.inventory != null) handle.inventory.window(window);
            }
        }

        @Override
        public void invResult(String id, InvFrames.Error error) {
            // The waiter is consumed on any answer.
            InvQueue.Answer waiter = mMoves.remove(id);
            if (waiter != null) {
                waiter.answered(error);
            }
        }

        @Override
        public void bars(String acct, Bars bars) {
            for (LiveHandle handle : of(acct)) {
                handle.listener.bars(bars);
            }
        }

        /** The idle grace expired: the socket closes unless a handle came back. */
        void closeIfIdle() {
            // This guard covers a grace timer that fires after a handle has rejoined.
            if (!handles.isEmpty()) {
                return;
            }
            mMain.removeCallbacks(reconnect);
            if (live != null) {
                live.close();
            }
            live = null;
            // The socket is removed from the map only here and in closeAllLive. A later watch
            // creates a fresh one.
            mSockets.remove(host);
        }

        void broadcast(Live next) {
            state = next;
            // The handle list is copied, so a listener that closes its handle during the callback
            // does not break the loop.
            for (LiveHandle handle : new ArrayList<>(handles)) {
                handle.listener.liveState(next);
            }
        }

        List<LiveHandle> of(String acct) {
            List<LiveHandle> out = new ArrayList<>();
            for (LiveHandle handle : handles) {
                if (handle.acct.equals(acct)) {
                    out.add(handle);
                }
            }
            return out;
        }

        // -- CloudLive.Listener: the socket's events, fanned out to the handles

        @Override
        public void hello(boolean online, List<String> watched, long window, long total) {
            // A hello counts as a healthy connection and resets the backoff for the next drop.
            backoff.healthy();
            this.online = online;
            broadcast(online ? Live.LIVE : Live.HOST_OFFLINE);
            for (LiveHandle handle : new ArrayList<>(handles)) {
                handle.listener.hostOnline(online);
            }
        }

        @Override
        public void state(String acct, JsonObject state) {
            // The live state is folded into the stored account.
            CloudModel.Account current = account(acct);
            if (current != null) {
                // State for an account missing from the last load is dropped.
                store(current.withLive(state));
            }
        }

        @Override
        public void console(String acct, List<CloudModel.ConsoleLine> lines, int window, boolean reset) {
            for (LiveHandle handle : of(acct)) {
                handle.listener.console(lines, window, reset);
            }
        }

        @Override
        public void host(boolean online) {
            this.online = online;
            broadcast(online ? Live.LIVE : Live.HOST_OFFLINE);
            for (LiveHandle handle : new ArrayList<>(handles)) {
                handle.listener.hostOnline(online);
            }
        }

        @Override
        public void error(String code, String acct) {
            Live gone = null;
            // Only these two codes change the handles' state. Any other error code is ignored.
            if ("host_offline".equals(code)) {
                gone = Live.HOST_OFFLINE;
            } else if ("not_found".equals(code)) {
                gone = Live.REFUSED;
            }
            if (gone == null) {
                return;
            }
            // Without an account the error concerns every handle.
            for (LiveHandle handle : acct == null ? new ArrayList<>(handles) : of(acct)) {
                handle.listener.liveState(gone);
            }
        }

        @Override
        public void ai(String acct, JsonObject ai) {
            CloudModel.Account current = account(acct);
            if (current != null) {
                store(current.withAi(ai));
            }
        }

        @Override
        public void audit(String acct, List<PlusModel.AuditEntry> entries) {
            // An empty batch neither reaches listeners nor touches the cache.
            if (entries.isEmpty()) {
                return;
            }
            for (LiveHandle handle : of(acct)) {
                // Plus events reach only handles that asked for them.
                if (handle.ai) {
                    handle.listener.audit(entries);
                }
            }

            // Every batch is merged into the local cache, shown or not.
            mIo.execute(() -> {
                PlusAuditCache local = auditCache();
                if (local != null) {
                    local.merge(acct, entries, nowMs());
                }
            });
        }

        @Override
        public void orders(String acct, java.util.Map<String, PlusModel.OrderView> orders) {
            for (LiveHandle handle : of(acct)) {
                if (handle.ai) {
                    handle.listener.orders(orders);
                }
            }

            // The kept document follows the pushed orders.
            CloudModel.PlusDoc doc = mPlusDocs.get(acct);
            if (doc != null) {
                // The kept document is replaced only when one exists. Pushed orders never create a
                // document.
                mPlusDocs.put(acct, doc.withOrders(orders));
            }
        }

        @Override
        public void message(String acct, int count, long at) {
            // A push only ever raises the count. A lower or equal count, as after reading
            // elsewhere, is ignored until the next inbox read.
            if (count > unread(acct)) {
                setUnread(acct, count);

                // A new message marks the account as waiting when nothing was.
                if (waiting(acct) == 0) {
                    setWaiting(acct, 1);
                }
            }
        }

        @Override
        public void approval(String acct, CloudModel.Approval approval) {
            for (LiveHandle handle : of(acct)) {
                handle.listener.approval(approval);
            }
            // A decided approval takes its notification down.
            if (!approval.pending(nowSeconds())) {
                CloudNotifications.cancelApproval(mApp, approval.id);
            }

            // Refetch so the pending count follows.
            mFetchedAt = 0L;
            fetchAccounts(true);
        }

        @Override
        public void ended(CloudLive dead, CloudLiveFrames.After after, long retryAfter, boolean wasLive) {
            // This is an end report from a socket that has already been replaced, by a reconnect
            // or by closeAllLive. It must not clear or reschedule the current one.
            if (dead != live) {
                return;
            }
            live = null;
            // Pending ops are failed before the switch, so every exit below leaves no waiter
            // hanging on the dead socket.
            failMoves(host);

            switch (after) {
                case REPLACED:
                    // A replaced session does not reconnect.
                    broadcast(Live.REPLACED);
                    return;

                case SIGNED_OUT:
                    broadcast(Live.SIGNED_OUT);
                    sessionGone();
                    return;

                // This path does not broadcast LOST, so handles keep their last state across the
                // short 500 ms gap. The account refetch runs alongside the reconnect.
                case RECONNECT_NOW:
                    mFetchedAt = 0L;
                    fetchAccounts(true);
                    mMain.postDelayed(reconnect, 500);
                    return;

                case WAIT_A_MINUTE:
                    broadcast(Live.LOST);
                    // This waits at least the 60 that atLeastMs is given, in the same unit used
                    // for retryAfter below.
                    mMain.postDelayed(reconnect, backoff.atLeastMs(60L));
                    return;

                default:
                    broadcast(Live.LOST);
                    // The server's retry-after is a floor for the backoff, not a schedule.
                    long delay = retryAfter > 0 ? backoff.atLeastMs(retryAfter) : backoff.nextDelayMs();
                    mMain.postDelayed(reconnect, delay);
            }
        }

        @Override
        public void bye(String acct) {
        }
    }
}
