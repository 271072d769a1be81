package gg.melnonix.mobile.social;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Device-local social preferences: favourites, the notification kinds this
 *  phone wants, muted conversations, the push registration and the crew-call
 *  settings. */
public final class SocialPrefs
{
    /**
     * Every value lives in this one private file. clearAccount removes only the account keys, so
     * the notification switches, the offer flag, the last config and the sign-in options outlive a
     * sign-out.
     */
    private static final String FILE = "projects_social";
    private static final String KEY_FAVOURITES = "favourites";
    private static final String KEY_WANT_REQUESTS = "notify_requests";
    private static final String KEY_WANT_INVITES = "notify_invites";
    private static final String KEY_WANT_CALLS = "notify_calls";
    /** Chat messages on their own switch. */
    private static final String KEY_WANT_MESSAGES = "notify_messages";
    /** Plan reminders: on unless turned off. */
    private static final String KEY_WANT_PLAN_REMINDERS = "notify_plan_reminders";
    /** Conversations this phone muted, encoded "<conversation>|<until>". */
    private static final String KEY_MUTED_CONVERSATIONS = "muted_conversations";
    /** Crew names, encoded "<id>|<name>". */
    private static final String KEY_CREW_NAMES = "crew_names";
    /** People names, encoded "<id>|<name>". */
    private static final String KEY_PEOPLE_NAMES = "people_names";
    private static final String KEY_ENDED_CALLS = "ended_calls";
    private static final String KEY_PUSH_REGISTERED = "push_registered";
    private static final String KEY_PUSH_TAG = "push_tag";
    /** Whether the offer has already been made. */
    private static final String KEY_OFFER_DONE = "notify_offer_done";
    /** How THIS phone rings for crew calls: "1" ring, "0" quiet, or
     *  "u<until>" for quiet until that instant. */
    private static final String KEY_CREW_AUDIBLE = "crew_audible";
    private static final String KEY_CALLED_AT = "called_at";
    /** When this phone's own call expires. */
    private static final String KEY_OWN_CALL_UNTIL = "own_call_until";
    /** The features of the config this device last resolved, as three
     *  "1"/"0" flags. */
    private static final String KEY_CONFIG = "config_features";
    /** Whether the last resolved config included voice. */
    private static final String KEY_CONFIG_VOICE = "config_voice";

    /** The ways this device was last offered to sign in. Absent before the
     *  first answer. */
    private static final String KEY_SIGN_IN_OPTIONS = "sign_in_ways";


    private final SharedPreferences mPrefs;


    public SocialPrefs(final Context context)
    {
        // The application context is used so that holding this object never keeps an activity
        // alive.
        mPrefs = context.getApplicationContext()
            .getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public Set<String> favourites()
    {
        // The set that getStringSet returns must not be changed in place, so callers get an
        // unmodifiable copy of it.
        return Collections.unmodifiableSet(new HashSet<String>(
            mPrefs.getStringSet(KEY_FAVOURITES, Collections.<String>emptySet())));
    }

    public void setFavourite(final String friendId, final boolean favourite)
    {
        // A new set is built and written each time. The stored instance is never edited.
        final Set<String> next = new HashSet<String>(favourites());
        if (favourite) next.add(friendId); else next.remove(friendId);
        mPrefs.edit().putStringSet(KEY_FAVOURITES, next).apply();
    }

    /**
     * These switches read as on until this phone turns them off.
     */
    public boolean wantsRequests() { return mPrefs.getBoolean(KEY_WANT_REQUESTS, true); }
    public boolean wantsInvites() { return mPrefs.getBoolean(KEY_WANT_INVITES, true); }
    public boolean wantsCallsLocally() { return mPrefs.getBoolean(KEY_WANT_CALLS, true); }
    public boolean wantsMessages() { return mPrefs.getBoolean(KEY_WANT_MESSAGES, true); }

    public boolean wantsPlanReminders() { return mPrefs.getBoolean(KEY_WANT_PLAN_REMINDERS, true); }

    public void setWantsPlanReminders(final boolean on)
    {
        mPrefs.edit().putBoolean(KEY_WANT_PLAN_REMINDERS, on).apply();
    }

    public void setWants(final String kind, final boolean wants)
    {
        // Any kind other than "request", "invite" or "message", including null or an unknown word,
        // sets the calls switch.
        final String key = "request".equals(kind) ? KEY_WANT_REQUESTS
            : "invite".equals(kind) ? KEY_WANT_INVITES
            : "message".equals(kind) ? KEY_WANT_MESSAGES : KEY_WANT_CALLS;
        mPrefs.edit().putBoolean(key, wants).apply();
    }

    /** The conversations this phone currently mutes. Expired entries are left
     *  out, so a mute that ran out simply stops applying. */
    public Set<String> mutedConversations(final long nowSeconds)
    {
        final Set<String> live = new HashSet<String>();
        for (final String entry : mPrefs.getStringSet(
            KEY_MUTED_CONVERSATIONS, Collections.<String>emptySet()))
        {
            // The last '|' is used, so a conversation id may itself contain '|'. Entries with no
            // separator or an empty id are skipped.
            final int cut = entry.lastIndexOf('|');
            if (cut <= 0) continue;
            try
            {
                final long until = Long.parseLong(entry.substring(cut + 1));
                // Long.MAX_VALUE means muted with no end. Otherwise a mute stops at its instant:
                // with until 1000, now 999 is muted and now 1000 is not.
                if (until == Long.MAX_VALUE || nowSeconds < until)
                {
                    live.add(entry.substring(0, cut));
                }
            }
            catch (final NumberFormatException ignored) { /* malformed — dropped */ }
        }
        return live;
    }

    /** Records a mute until the given time; a time already past unmutes.
     *  Expired entries of other conversations are dropped on the way. */
    public void setConversationMuted(final String conversationId, final long untilSeconds,
        final long nowSeconds)
    {
        final Set<String> next = new HashSet<String>();
        for (final String entry : mPrefs.getStringSet(
            KEY_MUTED_CONVERSATIONS, Collections.<String>emptySet()))
        {
            final int cut = entry.lastIndexOf('|');
            // Any earlier entry for this conversation is always dropped, so each conversation has
            // at most one entry.
            if (cut <= 0 || entry.substring(0, cut).equals(conversationId)) continue;
            try
            {
                final long until = Long.parseLong(entry.substring(cut + 1));
                // This uses the same expiry rule as mutedConversations, so stale entries are
                // pruned on every write.
                if (until == Long.MAX_VALUE || nowSeconds < until) next.add(entry);
            }
            catch (final NumberFormatException ignored) { /* malformed — dropped */ }
        }
        // If untilSeconds is at or before now, no entry is added and the conversation ends up
        // unmuted. For example, now 500 with until 500 unmutes.
        if (untilSeconds == Long.MAX_VALUE || untilSeconds > nowSeconds)
        {
            next.add(conversationId + "|" + untilSeconds);
        }
        mPrefs.edit().putStringSet(KEY_MUTED_CONVERSATIONS, next).apply();
    }

    /** The stored crew names, by id. */
    public Map<String, String> crewNames()
    {
        final Map<String, String> names = new HashMap<String, String>();
        for (final String entry : mPrefs.getStringSet(
            KEY_CREW_NAMES, Collections.<String>emptySet()))
        {
            // This splits at the first '|', so a name may contain '|' but an id must not. Entries
            // with an empty id are skipped, and a later duplicate id overwrites an earlier one.
            final int cut = entry.indexOf('|');
            if (cut > 0) names.put(entry.substring(0, cut), entry.substring(cut + 1));
        }
        return names;
    }

    public void setCrewNames(final Map<String, String> namesByContactId)
    {
        // The map is flattened to "<id>|<name>" strings that crewNames can split again. Passing an
        // empty map stores an empty set.
        final Set<String> next = new HashSet<String>();
        for (final Map.Entry<String, String> entry : namesByContactId.entrySet())
        {
            next.add(entry.getKey() + "|" + entry.getValue());
        }
        // Nothing changed — don't write.
        if (next.equals(mPrefs.getStringSet(KEY_CREW_NAMES, Collections.<String>emptySet())))
        {
            return;
        }
        mPrefs.edit().putStringSet(KEY_CREW_NAMES, next).apply();
    }

    /** The stored people names, by id. */
    public Map<String, String> peopleNames()
    {
        final Map<String, String> names = new HashMap<String, String>();
        for (final String entry : mPrefs.getStringSet(
            KEY_PEOPLE_NAMES, Collections.<String>emptySet()))
        {
            final int cut = entry.indexOf('|');
            if (cut > 0) names.put(entry.substring(0, cut), entry.substring(cut + 1));
        }
        return names;
    }

    public void setPeopleNames(final Map<String, String> namesById)
    {
        // This uses the same encoding and id rule as setCrewNames.
        final Set<String> next = new HashSet<String>();
        for (final Map.Entry<String, String> entry : namesById.entrySet())
        {
            next.add(entry.getKey() + "|" + entry.getValue());
        }
        // Nothing changed — don't write.
        if (next.equals(mPrefs.getStringSet(KEY_PEOPLE_NAMES, Collections.<String>emptySet())))
        {
            return;
        }
        mPrefs.edit().putStringSet(KEY_PEOPLE_NAMES, next).apply();
    }

    public boolean offerDone() { return mPrefs.getBoolean(KEY_OFFER_DONE, false); }

    public void setOfferDone()
    {
        mPrefs.edit().putBoolean(KEY_OFFER_DONE, true).apply();
    }

    public boolean crewAudible(final long nowSeconds)
    {
        // With no stored value the phone rings.
        final String value = mPrefs.getString(KEY_CREW_AUDIBLE, "1");
        if (value == null || value.equals("1")) return true;
        if (value.equals("0")) return false;
        // "u<until>" is quiet before the instant and rings from it on: "u1000" is quiet at 999 and
        // rings at 1000. Any other text, including an empty string, fails here and reads as ring.
        // That is why RuntimeException is caught, not only a parse failure.
        try { return nowSeconds >= Long.parseLong(value.substring(1)); }
        catch (final RuntimeException ignored) { return true; }
    }

    /** Records the crew notification settings so THIS phone's ring follows them. */
    public void setCrewSettings(final SocialModel.TeamNotifications notify)
    {
        // Calls off, or muted with no end, both store "0". A timed mute stores "u" followed by
        // muteUntil, which must be in the same seconds that crewAudible is given.
        final String value = !notify.calls ? "0"
            : notify.muted
                ? (notify.muteUntil == null ? "0" : "u" + notify.muteUntil)
                : "1";
        mPrefs.edit().putString(KEY_CREW_AUDIBLE, value).apply();
    }

    /** Calls known to have ended. Expired entries are left out. */
    public Set<String> endedCalls(final long nowSeconds)
    {
        final Set<String> live = new HashSet<String>();
        for (final String entry : mPrefs.getStringSet(
            KEY_ENDED_CALLS, Collections.<String>emptySet()))
        {
            // Ended calls use ':' rather than '|'. The last ':' is used so a call id may contain
            // ':'. An entry whose time equals now is already gone.
            final int cut = entry.lastIndexOf(':');
            if (cut <= 0) continue;
            try
            {
                if (Long.parseLong(entry.substring(cut + 1)) > nowSeconds)
                {
                    live.add(entry.substring(0, cut));
                }
            }
            catch (final NumberFormatException ignored) { /* malformed — dropped */ }
        }
        return live;
    }

    /** Remember a call that has ended, until its own window passes. Entries
     *  are "<call>:<until>"; old ones drop themselves here. */
    public void addEndedCall(final String callId, final long until, final long nowSeconds)
    {
        // Adding an id that is already stored with a different time keeps both strings. endedCalls
        // still reports the id once.
        final Set<String> next = new HashSet<String>();
        for (final String entry : mPrefs.getStringSet(
            KEY_ENDED_CALLS, Collections.<String>emptySet()))
        {
            final int cut = entry.lastIndexOf(':');
            if (cut <= 0) continue;
            try
            {
                if (Long.parseLong(entry.substring(cut + 1)) > nowSeconds) next.add(entry);
            }
            catch (final NumberFormatException ignored) { /* malformed — dropped */ }
        }
        // Kept at least until now + 1200.
        next.add(callId + ":" + Math.max(until, nowSeconds + 1200));
        mPrefs.edit().putStringSet(KEY_ENDED_CALLS, next).apply();
    }

    /** The push registration last recorded, or "". */
    public String pushRegistered() { return mPrefs.getString(KEY_PUSH_REGISTERED, ""); }

    /** The push tag stored for the given account. */
    public String pushTag(final String userId)
    {
        return PushTag.tagFor(mPrefs.getString(KEY_PUSH_TAG, ""), userId);
    }

    public void setPushTag(final String userId, final String tag)
    {
        final String stored = PushTag.record(userId, tag);
        if (stored.isEmpty())
        {
            // Nothing to keep: forget the stored tag.
            mPrefs.edit().remove(KEY_PUSH_TAG).apply();
        }
        else
        {
            mPrefs.edit().putString(KEY_PUSH_TAG, stored).apply();
        }
    }

    public void setPushRegistered(final String value)
    {
        mPrefs.edit().putString(KEY_PUSH_REGISTERED, value).apply();
    }

    /**
     * This reads 0 when no call was recorded.
     */
    public long ownCallUntil() { return mPrefs.getLong(KEY_OWN_CALL_UNTIL, 0L); }

    public void setOwnCallUntil(final long until)
    {
        // commit() writes synchronously, so this expiry is stored before the method returns. The
        // other setters use apply(), which writes in the background.
        mPrefs.edit().putLong(KEY_OWN_CALL_UNTIL, until).commit();
    }

    /**
     * This reads 0 when never set.
     */
    public long calledAt() { return mPrefs.getLong(KEY_CALLED_AT, 0L); }

    public void setCalledAt(final long calledAt)
    {
        mPrefs.edit().putLong(KEY_CALLED_AT, calledAt).apply();
    }

    /** The config last resolved for this device, as three flags. */
    public boolean[] lastConfig()
    {
        // A null or one-character value reads as all three flags off. A two-character value reads
        // with the third flag off, so "10" gives {true, false, false}. Characters past the third
        // are ignored.
        String value = mPrefs.getString(KEY_CONFIG, "000");
        if (value == null || value.length() < 2) value = "000";
        if (value.length() == 2) value = value + "0";
        return new boolean[] {
            value.charAt(0) == '1', value.charAt(1) == '1', value.charAt(2) == '1'
        };
    }

    public void setLastConfig(final boolean name1, final boolean name2, final boolean open)
    {
        // The flag order is name1, name2, open, matching indexes 0, 1, 2 of lastConfig.
        mPrefs.edit().putString(KEY_CONFIG,
            (name1 ? "1" : "0") + (name2 ? "1" : "0") + (open ? "1" : "0")).apply();
    }

    public boolean lastVoiceConfig() { return mPrefs.getBoolean(KEY_CONFIG_VOICE, false); }

    public void setLastVoiceConfig(final boolean voice)
    {
        mPrefs.edit().putBoolean(KEY_CONFIG_VOICE, voice).apply();
    }

    /** The ways this device was last offered to sign in, or null before any
     *  were stored. */
    public String signInOptions()
    {
        // Null here means no answer has been stored yet, unlike an empty string.
        return mPrefs.getString(KEY_SIGN_IN_OPTIONS, null);
    }

    public void setSignInOptions(final String options)
    {
        mPrefs.edit().putString(KEY_SIGN_IN_OPTIONS, options).apply();
    }

    /** Forgets everything tied to the signed-in account. */
    public void clearAccount()
    {
        // All account keys are removed in one edit, so they disappear together.
        mPrefs.edit()
            .remove(KEY_FAVOURITES)
            .remove(KEY_ENDED_CALLS)
            .remove(KEY_PUSH_REGISTERED)
            .remove(KEY_PUSH_TAG)
            .remove(KEY_CREW_AUDIBLE)
            .remove(KEY_CALLED_AT)
            .remove(KEY_OWN_CALL_UNTIL)
            .remove(KEY_MUTED_CONVERSATIONS)
            .remove(KEY_CREW_NAMES)
            .remove(KEY_PEOPLE_NAMES)
            .remove(KEY_OWN_IDENTITY_NOTE)
            .apply();
    }


    private static final String KEY_OWN_IDENTITY_NOTE = "own_identity_note";

    /** The stored own identity note as "<note>|<at>", or null. */
    public String ownIdentityNote() { return mPrefs.getString(KEY_OWN_IDENTITY_NOTE, null); }

    /** Stores the note with the instant it was given. Null clears it. */
    public void setOwnIdentityNote(final String note, final long at)
    {
        if (note == null)
        {
            mPrefs.edit().remove(KEY_OWN_IDENTITY_NOTE).apply();
            return;
        }
        // Nothing escapes '|' in the note, so the instant is the text after the last '|'.
        mPrefs.edit().putString(KEY_OWN_IDENTITY_NOTE, note + "|" + at).apply();
    }
}
