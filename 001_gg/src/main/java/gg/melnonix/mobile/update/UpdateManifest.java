/*
 * Turns a signed Android channel file into a read-only update offer. read checks the byte size,
 * has Minisign verify the bytes against the trusted keys, lets parse validate and normalize every
 * field of the JSON document, and then matches the trusted comment's file and version fields
 * against the parsed result. Each rejection is thrown as an UpdateException, mostly INVALID or
 * BAD_SIGNATURE. The constructor cleans the release notes into capped lines and keeps the source
 * details only when the tag is well-formed.
 */
package gg.melnonix.mobile.update;

import gg.melnonix.mobile.content.ContentException;
import gg.melnonix.mobile.content.ContentJson;
import gg.melnonix.mobile.content.ContentPaths;
import gg.melnonix.mobile.content.Hashes;
import gg.melnonix.mobile.content.Rfc3339;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A signed Android channel document: which version is offered, where its APK
 * can be downloaded, its size and digest, the certificates it is signed with,
 * and its release notes.
 */
public final class UpdateManifest {

    public static final int SCHEMA = 1;
    /**
     * 16 KiB, that is 16384 bytes; read rejects a larger file before any hashing or parsing.
     */
    public static final int MAX_BYTES = 16 * 1024;
    /** The largest APK size the manifest may announce. */
    public static final long MAX_APK_BYTES = 512 * 1024 * 1024;

    private static final Pattern APPLICATION_ID =
            Pattern.compile("^[a-z][a-z0-9_]*(\\.[a-z][a-z0-9_]*)+$");
    private static final Pattern VERSION_NAME =
            Pattern.compile("^[0-9A-Za-z][0-9A-Za-z._+-]{0,31}$");
    private static final Pattern CHANNEL =
            Pattern.compile("^[a-z][a-z0-9-]{0,31}$");

    /** The file name the signature's trusted comment must name. */
    public static String signedFileName(String channel) {
        return "android-" + channel + ".json";
    }

    public final String channel;
    public final String applicationId;
    public final String versionName;
    public final int versionCode;
    public final int minSdk;
    /** UTC milliseconds. */
    public final long pubDateMillis;

    public final List<String> urls;
    public final long size;
    public final String sha256;
    public final List<String> signers;

    /** Release notes as plain lines. */
    public final List<String> notesTr;
    public final List<String> notesEn;

    /** Informational only; null unless the tag is well-formed. */
    public final String sourceTag;
    public final String sourceUrl;

    private UpdateManifest(Doc doc, List<String> urls, String sha256,
                           List<String> signers, long pubDateMillis) {
        this.channel = doc.channel;
        this.applicationId = doc.applicationId;
        this.versionName = doc.versionName;
        // The (long) unboxes the Long. parse caps versionCode at 2,100,000,000, which is below
        // Integer.MAX_VALUE, so this narrowing cannot change the value.
        this.versionCode = (int) (long) doc.versionCode;
        this.minSdk = doc.minSdk;
        this.pubDateMillis = pubDateMillis;
        this.urls = Collections.unmodifiableList(urls);
        this.size = doc.apk.size;
        this.sha256 = sha256;
        this.signers = Collections.unmodifiableList(signers);
        this.notesTr = noteLines(doc.notes == null ? null : doc.notes.tr);
        this.notesEn = noteLines(doc.notes == null ? null : doc.notes.en);
        // A URL arrives only together with a well-formed tag. A valid https URL next to a
        // malformed or missing tag is dropped as well.
        boolean tag = doc.source != null && doc.source.tag != null
                && TAG.matcher(doc.source.tag).matches();
        this.sourceTag = tag ? doc.source.tag : null;
        this.sourceUrl = tag && ContentPaths.isHttpsUrl(doc.source.url)
                ? doc.source.url : null;
    }

    private static final Pattern TAG =
            Pattern.compile("^[A-Za-z0-9][A-Za-z0-9._-]{0,63}$");

    /**
     * Verifies the signature, then parses the document. The trusted comment
     * must name this channel's file and the document's version.
     */
    public static UpdateManifest read(byte[] manifest, byte[] signature, String channel,
                                      List<Minisign.PublicKey> trusted, boolean allowCleartext)
            throws UpdateException {
        // A null or oversized file is reported as INVALID, never as a signature error.
        if (manifest == null || manifest.length > MAX_BYTES) {
            throw invalid("the channel file is missing or too large");
        }
        // Verification runs before parsing, so unsigned bytes are never parsed, and a bad
        // signature is reported ahead of any schema error.
        Minisign.Verified verified = Minisign.verify(manifest, signature, trusted);
        UpdateManifest model = parse(manifest, channel, allowCleartext);
        Map<String, String> claims = verified.fields();
        // For channel "stable" the claim must read "android-stable.json". A comment without a file
        // field gives null, which fails equals, and the message then says null.
        String expectedFile = signedFileName(channel);
        String actualFile = claims.get("file");
        if (!expectedFile.equals(actualFile)) {
            throw new UpdateException(UpdateException.Kind.BAD_SIGNATURE,
                    "signed for another file: " + actualFile);
        }
        // The version claim must equal versionName exactly; a missing claim fails the same way.
        if (!model.versionName.equals(claims.get("version"))) {
            throw new UpdateException(UpdateException.Kind.BAD_SIGNATURE,
                    "signed for another version: " + claims.get("version"));
        }
        return model;
    }

    static UpdateManifest parse(byte[] manifest, String channel, boolean allowCleartext)
            throws UpdateException {
        Doc doc;
        try {
            doc = ContentJson.parse(manifest, Doc.class, "the Android channel");
        } catch (ContentException broken) {
            throw new UpdateException(UpdateException.Kind.INVALID, broken.getMessage(), broken);
        }
        if (doc.schema == null) throw invalid("schema is missing");
        // With SCHEMA at 1, a schema of 2 is UNSUPPORTED, while 0 or a negative number is INVALID,
        // so only 1 passes.
        if (doc.schema > SCHEMA) {
            throw new UpdateException(UpdateException.Kind.UNSUPPORTED,
                    "schema " + doc.schema + " is newer than " + SCHEMA);
        }
        if (doc.schema < SCHEMA) throw invalid("schema " + doc.schema + " is not valid");
        // The document must be for the requested channel.
        if (channel == null || !CHANNEL.matcher(channel).matches() || !channel.equals(doc.channel)) {
            throw invalid("the file is for channel " + doc.channel + ", not " + channel);
        }
        if (doc.applicationId == null || doc.applicationId.length() > 100
                || !APPLICATION_ID.matcher(doc.applicationId).matches()) {
            throw invalid("applicationId is not valid");
        }
        if (doc.versionName == null || !VERSION_NAME.matcher(doc.versionName).matches()) {
            throw invalid("versionName is not valid");
        }
        // The upper bound keeps the value within int for the constructor's cast.
        if (doc.versionCode == null || doc.versionCode < 1 || doc.versionCode > 2_100_000_000L) {
            throw invalid("versionCode is not valid");
        }
        if (doc.minSdk == null || doc.minSdk < 1 || doc.minSdk > 1000) {
            throw invalid("minSdk is not valid");
        }
        // A missing pubDate and one that Rfc3339.parse returns null for are both rejected with the
        // same message.
        Long pubDate = doc.pubDate == null ? null : Rfc3339.parse(doc.pubDate);
        if (pubDate == null) throw invalid("pubDate is not RFC 3339");
        if (doc.apk == null) throw invalid("apk is missing");
        if (doc.apk.size == null || doc.apk.size < 1 || doc.apk.size > MAX_APK_BYTES) {
            throw invalid("apk.size is not valid");
        }
        // A null result from normalizeHex rejects the digest; otherwise the normalized form is the
        // one stored.
        String sha256 = Hashes.normalizeHex(doc.apk.sha256, 64);
        if (sha256 == null) throw invalid("apk.sha256 is not 64 hex digits");
        if (doc.apk.urls == null || doc.apk.urls.isEmpty() || doc.apk.urls.size() > 4) {
            throw invalid("apk.urls needs 1 to 4 addresses");
        }
        List<String> urls = new ArrayList<>();
        for (String url : doc.apk.urls) {
            // && binds tighter than ||, so plain http passes only when allowCleartext is set. Each
            // URL is capped at 2048 characters, and the list keeps the document's order.
            boolean safe = url != null && url.length() <= 2048
                    && (ContentPaths.isHttpsUrl(url)
                    || allowCleartext && ContentPaths.isHttpUrl(url));
            if (!safe) throw invalid("apk.urls has an address that is not https");
            urls.add(url);
        }
        if (doc.apk.signerSha256 == null || doc.apk.signerSha256.isEmpty()
                || doc.apk.signerSha256.size() > 4) {
            throw invalid("apk.signerSha256 needs 1 to 4 certificates");
        }
        List<String> signers = new ArrayList<>();
        for (String signer : doc.apk.signerSha256) {
            String normalized = Hashes.normalizeHex(signer, 64);
            if (normalized == null) {
                throw invalid("apk.signerSha256 has an entry that is not 64 hex digits");
            }
            // Entries that are equal after normalization are kept once, in first-seen order, so
            // the list can be shorter than the document's.
            if (!signers.contains(normalized)) signers.add(normalized);
        }
        return new UpdateManifest(doc, urls, sha256, signers, pubDate);
    }

    private static UpdateException invalid(String message) {
        return new UpdateException(UpdateException.Kind.INVALID, message);
    }

    /** The notes in the preferred language, or the other language's if those are empty. */
    public List<String> notes(boolean turkish) {
        // Falls back to the other language only when the preferred list is empty after cleaning;
        // both can be empty.
        List<String> preferred = turkish ? notesTr : notesEn;
        if (!preferred.isEmpty()) return preferred;
        return turkish ? notesEn : notesTr;
    }

    static final int MAX_NOTE_LINES = 20;
    static final int MAX_NOTE_LINE = 300;

    /** Splits notes into lines without control characters or a leading bullet,
     * drops empty lines, and caps both the line length and the line count. */
    static List<String> noteLines(String notes) {
        List<String> lines = new ArrayList<>();
        if (notes == null) return Collections.unmodifiableList(lines);
        // split drops trailing empty pieces. A \r is an ISO control character, so CRLF text loses
        // it in the loop below, and so do tabs.
        for (String raw : notes.split("\n")) {
            StringBuilder clean = new StringBuilder();
            for (int i = 0; i < raw.length(); i++) {
                char c = raw.charAt(i);
                if (!Character.isISOControl(c)) clean.append(c);
            }
            String line = clean.toString().trim();
            // "- fix" becomes "fix", but "-fix" stays as it is. A lone "-" becomes empty and is
            // then skipped.
            if (!line.isEmpty()
                    && "-*•".indexOf(line.charAt(0)) >= 0
                    && (line.length() == 1 || Character.isWhitespace(line.charAt(1)))) {
                line = line.substring(1).trim();
            }
            if (line.isEmpty()) continue;
            if (line.length() > MAX_NOTE_LINE) {
                // The cut is taken at 300 characters, trimmed, and followed by an ellipsis, so a
                // stored line can be 301 characters long.
                line = line.substring(0, MAX_NOTE_LINE).trim() + "…";
            }
            lines.add(line);
            // Stops after the 20th kept line; the rest of the notes are never scanned.
            if (lines.size() == MAX_NOTE_LINES) break;
        }
        return Collections.unmodifiableList(lines);
    }

    // Field names are the JSON member names of the channel document.
    static final class Doc {
        Integer schema;
        String channel;
        String applicationId;
        String versionName;
        Long versionCode;
        Integer minSdk;
        String pubDate;
        Apk apk;
        Notes notes;
        Source source;
    }

    static final class Apk {
        Long size;
        String sha256;
        List<String> urls;
        List<String> signerSha256;
    }

    static final class Notes {
        String tr;
        String en;
    }

    /** Where the release's source can be found; informational only. */
    static final class Source {
        String tag;
        String url;
    }
}
