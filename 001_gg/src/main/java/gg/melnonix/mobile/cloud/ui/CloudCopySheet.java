/*
 * Runs the copy flow inside one bottom panel whose scrolling content is rebuilt in place. open
 * lists the working accounts by name; tapping one hands it to details as the source. details
 * clears the content and shows the picked targets, a copy-server toggle, secret inputs and a go
 * button. Tapping go validates every secret field, groups the values per target account and calls
 * copySettings on the client. On success it confirms, dismisses the panel and reports the outcome
 * through Done; on failure it enables go again and shows the problem text.
 */
package gg.melnonix.mobile.cloud.ui;

import android.content.Context;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.CloudBulk;
import gg.melnonix.mobile.cloud.CloudModel;
import gg.melnonix.mobile.cloud.CloudProblem;
import gg.melnonix.mobile.cloud.CloudService;
import gg.melnonix.mobile.cloud.CloudText;
import gg.melnonix.mobile.cloud.CloudWords;
import gg.melnonix.mobile.social.ui.BottomPanel;
import gg.melnonix.mobile.ui.Haptics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The interactive copy flow: pick an account to copy from, choose what to copy, supply the
 * secrets, and copy.
 */
final class CloudCopySheet {
    /**
     * Receives the bulk outcome after a successful copy; it is not called when the copy fails.
     */
    interface Done {
        void copied(CloudBulk.Outcome outcome);
    }

    private CloudCopySheet() {
    }

    /** Open the copy flow. */
    static void open(Context c, CloudService client, List<CloudModel.Account> working,
                     Set<String> picked, Done done) {
        ScrollView scroll = new ScrollView(c);
        LinearLayout content = new LinearLayout(c);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(CloudUi.dp(c, 16), 0, CloudUi.dp(c, 16), CloudUi.dp(c, 16));
        scroll.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        BottomPanel panel = BottomPanel.of(c, scroll, 0.92f);
        content.addView(title(c, c.getString(R.string.projects_feat_copy_from)));
        // Names follow working's order, so the tapped index maps straight back to
        // working.get(index).
        CharSequence[] names = new CharSequence[working.size()];
        for (int i = 0; i < names.length; i++) names[i] = working.get(i).name;
        content.addView(CloudUi.choices(c, names, -1,
                index -> details(c, client, content, panel, working.get(index), working,
                        picked, done)));
        panel.show();
    }

    private static TextView title(Context c, String text) {
        TextView view = CloudUi.text(c, text, 17, R.color.projects_bone_100, true);
        view.setTypeface(CloudUi.font(c, R.font.tektur_semibold));
        view.setPadding(CloudUi.dp(c, 8), CloudUi.dp(c, 2), CloudUi.dp(c, 8), CloudUi.dp(c, 8));
        // setAccessibilityHeading exists only from API 28, so older devices get a plain title.
        if (Build.VERSION.SDK_INT >= 28) {
            view.setAccessibilityHeading(true);
        }
        return view;
    }

    /** Render the copy options for {@code source}, then commit through the client. */
    private static void details(Context c, CloudService client, LinearLayout content,
                                BottomPanel panel, CloudModel.Account source,
                                List<CloudModel.Account> working, Set<String> picked, Done done) {
        // Every picked target but the source itself.
        List<CloudModel.Account> targets = new ArrayList<>();
        for (CloudModel.Account candidate : working) {
            if (picked.contains(candidate.id) && !candidate.id.equals(source.id)) {
                targets.add(candidate);
            }
        }
        content.removeAllViews();
        content.addView(title(c, c.getString(R.string.projects_feat_copy_title, source.name)));
        // With no other account picked there is nothing to copy to, so only a hint is shown and no
        // go button is added.
        if (targets.isEmpty()) {
            content.addView(CloudUi.note(c, c.getString(R.string.projects_feat_copy_pick_targets)));
            return;
        }
        List<String> names = new ArrayList<>();
        for (CloudModel.Account t : targets) names.add(t.name);
        content.addView(CloudUi.note(c,
                c.getString(R.string.projects_feat_copy_to, TextUtils.join(", ", names))));
        content.addView(CloudUi.note(c, c.getString(R.string.projects_feat_copy_what)));
        LinearLayout group = CloudUi.group(c);
        // A one-element array lets the toggle lambda change the flag that the go handler reads
        // later; it stays false until switched on.
        boolean[] copyServer = {false};
        group.addView(CloudUi.toggle(c, c.getString(R.string.projects_feat_copy_server), false,
                on -> copyServer[0] = on));
        LinearLayout.LayoutParams groupParams = CloudUi.matchWrap();
        groupParams.topMargin = CloudUi.dp(c, 8);
        content.addView(group, groupParams);
        // Secret names from the source config mapped to their row text; when it is empty, no
        // secrets section is drawn and no fields are checked on go.
        Map<String, String> secrets = CloudBulk.secretRows(source.config);
        // Secret inputs keyed "<account id>|<secret>", or "*|<secret>" for one shared field.
        Map<String, CloudUi.Field> secretFields = new LinkedHashMap<>();
        LinearLayout secretsBox = new LinearLayout(c);
        secretsBox.setOrientation(LinearLayout.VERTICAL);
        if (!secrets.isEmpty()) {
            // One field per target account, or one shared field used for all, switched in place.
            content.addView(CloudRowSheet.label(c, c.getString(R.string.projects_feat_copy_secrets)));
            CharSequence[] modes = {c.getString(R.string.projects_feat_copy_secret_each),
                    c.getString(R.string.projects_feat_copy_secret_same)};
            boolean[] same = {false};
            // Held in a one-element array, like same, so the mode callback and the first build can
            // both run it.
            Runnable[] rebuild = new Runnable[1];
            rebuild[0] = () -> {
                // Each rebuild drops all fields and their keys, so switching modes discards typed
                // values and refills each field with its hint.
                secretsBox.removeAllViews();
                secretFields.clear();
                for (Map.Entry<String, String> secret : secrets.entrySet()) {
                    String label = secret.getValue();
                    // A row ending in "******" carries a hint, which labels and prefills the field.
                    String hint = label.endsWith("******")
                            ? label.substring(0, label.length() - 6)
                            : "";
                    // A row "ab12******" gives hint "ab12", used as both label and prefill; a bare
                    // "******" gives an empty hint, so the label stays the raw row and the field
                    // starts empty.
                    if (!hint.trim().isEmpty()) {
                        label = hint.trim();
                    }
                    if (same[0]) {
                        CloudUi.Field field = secretField(
                                c, c.getString(R.string.projects_feat_copy_secret_field,
                                        label), hint);
                        // One shared key per secret, so the go handler copies this value to every
                        // target.
                        secretFields.put("*|" + secret.getKey(), field);
                        secretsBox.addView(field.view);
                    } else {
                        for (CloudModel.Account target : targets) {
                            CloudUi.Field field = secretField(
                                    c, c.getString(R.string.projects_feat_copy_secret_for,
                                            target.name, label), hint);
                            // Per-target keys, so two targets and one secret give two fields.
                            secretFields.put(target.id + "|" + secret.getKey(), field);
                            secretsBox.addView(field.view);
                        }
                    }
                }
            };
            content.addView(CloudUi.segmented(c, modes, 0, index -> {
                // Index 1 is the shared mode and index 0 the per-account mode; the initial
                // selection 0 matches same starting false.
                same[0] = index == 1;
                rebuild[0].run();
            }));
            // Builds the fields once for the initial per-account mode before the box is added.
            rebuild[0].run();
            content.addView(secretsBox, CloudUi.matchWrap());
        }
        content.addView(CloudUi.note(c, c.getString(R.string.projects_feat_copy_confirm)));
        TextView status = CloudUi.text(c, "", 13, R.color.projects_flare_400, false);
        status.setPadding(CloudUi.dp(c, 8), 0, CloudUi.dp(c, 8), 0);
        status.setVisibility(View.GONE);
        content.addView(status);
        // The listener is attached separately because the handler refers to go itself.
        Button go = CloudUi.button(c, c.getString(R.string.projects_feat_copy_go), true, null);
        go.setOnClickListener(v -> {
            Map<String, Map<String, String>> secretsByAccount = new HashMap<>();
            // Every target gets a map up front, even when there are no secrets, so the puts below
            // never hit null and each id sent has an entry.
            for (CloudModel.Account target : targets) secretsByAccount.put(target.id, new HashMap<>());
            for (Map.Entry<String, CloudUi.Field> entry : secretFields.entrySet()) {
                // Values are trimmed before they are checked, compared with the hint and sent.
                String value = entry.getValue().value().trim();
                CloudText.Problem problem = CloudText.check(value);
                String secretName = entry.getKey().substring(entry.getKey().indexOf('|') + 1);
                String stored = secrets.get(secretName);
                // Recomputed from the source row so it matches the trimmed hint the field was
                // prefilled with.
                String existing = stored != null && stored.endsWith("******")
                        ? stored.substring(0, stored.length() - 6).trim()
                        : "";
                // A value left at its hint counts as not supplied.
                if (problem != null || value.equals(existing)) {
                    // Fields are checked in insertion order, and the first bad one stops the whole
                    // submit and takes focus; fields before it have already had their errors
                    // cleared.
                    Haptics.reject(v);
                    entry.getValue().setError(c.getString(R.string.projects_feat_copy_secret_missing));
                    entry.getValue().input.requestFocus();
                    return;
                }
                entry.getValue().setError(null);
                // The scope is the text before the first bar: "*" sends the value to every target,
                // and an account id sends it to just that one.
                String scope = entry.getKey().substring(0, entry.getKey().indexOf('|'));
                for (CloudModel.Account target : targets) {
                    if (!"*".equals(scope) && !scope.equals(target.id)) continue;
                    secretsByAccount.get(target.id).put(secretName, value);
                }
            }
            // Disabled while the request runs so it can't be sent twice; only the failure path
            // enables it again, since success dismisses the panel.
            go.setEnabled(false);
            List<String> ids = new ArrayList<>();
            for (CloudModel.Account target : targets) ids.add(target.id);
            client.copySettings(source, ids, copyServer[0], secretsByAccount,
                    new CloudService.Result<CloudBulk.Outcome>() {
                        @Override
                        public void ok(CloudBulk.Outcome outcome) {
                            Haptics.confirm(v);
                            panel.dismiss();
                            done.copied(outcome);
                        }

                        @Override
                        public void failed(CloudProblem problem) {
                            go.setEnabled(true);
                            Haptics.reject(v);
                            // The status line stays hidden until the first failure and then shows
                            // the latest problem text.
                            status.setText(CloudWords.problem(c, problem));
                            status.setVisibility(View.VISIBLE);
                        }
                    });
        });
        LinearLayout.LayoutParams goParams = CloudUi.matchWrap();
        goParams.topMargin = CloudUi.dp(c, 12);
        goParams.leftMargin = CloudUi.dp(c, 8);
        goParams.rightMargin = CloudUi.dp(c, 8);
        content.addView(go, goParams);
    }

    /** A single-line secret input without suggestions, capped at 256 characters. */
    private static CloudUi.Field secretField(Context c, String hint, String value) {
        // The visible-password variation keeps the text shown on one line, and the no-suggestions
        // flag asks the keyboard not to offer completions for it.
        CloudUi.Field field = CloudUi.field(c, hint, value, null,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        field.input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(256)});
        // The cursor goes after any prefilled hint so typing continues from its end.
        field.input.setSelection(field.input.getText().length());
        return field;
    }
}
