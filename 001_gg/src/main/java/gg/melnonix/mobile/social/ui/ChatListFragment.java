/*
 * Builds the conversation list from the service's chat book, newest activity first, and re-renders
 * it on every service change while the fragment sits between onStart and onStop. When the two-pane
 * resource flag holds at view creation, a FrameLayout beside the list hosts a child ChatFragment;
 * otherwise open hands the conversation to ChatFragment.open. A conversation can arrive from the
 * ARG_OPEN argument on first creation, from openOnResume, or from a row tap. mOpen names the
 * conversation in the pane, so its row is highlighted and closeConversation acts only on it.
 */
package gg.melnonix.mobile.social.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.social.ChatBook;
import gg.melnonix.mobile.social.ChatConv;
import gg.melnonix.mobile.social.SocialModel;
import gg.melnonix.mobile.social.SocialService;
import gg.melnonix.mobile.social.SocialState;

/**
 * The conversations, newest first. On a two-pane window the chosen conversation opens beside the
 * list as a child {@link ChatFragment}; otherwise it opens on its own.
 */
public class ChatListFragment extends Fragment implements SocialService.Listener {

    public static final String TAG = "ProjectsChatListFragment";
    static final String ARG_OPEN = "gg.melnonix.mobile.social.OPEN";
    private static final String STATE_PANE = "gg.melnonix.mobile.social.PANE";

    /**
     * Static, so it outlives any one fragment instance; onResume reads and clears it, so a value
     * opens at most once, and a second call before resume replaces the first.
     */
    private static String sOpenOnResume;

    private LinearLayout mList;
    private FrameLayout mPane;
    private String mOpen;

    /** The conversation to open when the list comes back on top. */
    public static void openOnResume(String conv) {
        sOpenOnResume = conv;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle saved) {
        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.projects_obsidian_950));
        ScrollView scroll = new ScrollView(requireContext());
        mList = new LinearLayout(requireContext());
        mList.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(mList);
        // The list takes weight 1 and the pane weight 2, so in two panes the list gets a third of
        // the width.
        root.addView(scroll, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        if (twoPane()) {
            mPane = new FrameLayout(requireContext());
            // The pane id is saved and restored so the child ChatFragment that the fragment
            // manager re-attaches after recreation finds its container again; a newly generated id
            // would not match it.
            mPane.setId(saved != null && saved.containsKey(STATE_PANE) ? saved.getInt(STATE_PANE) : View.generateViewId());
            root.addView(mPane, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2));
        }
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle saved) {
        String open = getArguments() == null ? null : getArguments().getString(ARG_OPEN);
        // Only on a first creation: after recreation the manager restores the child, and opening
        // again would replace it.
        if (saved == null && open != null) open(open);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPane != null) outState.putInt(STATE_PANE, mPane.getId());
    }

    @Override
    public void onStart() {
        super.onStart();
        SocialService.get(requireContext()).addListener(this);
        render();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared before open runs, so the same conversation is not opened again on the next
        // resume.
        String conv = sOpenOnResume;
        sOpenOnResume = null;
        if (conv != null) open(conv);
    }

    @Override
    public void onStop() {
        SocialService.get(requireContext()).removeListener(this);
        super.onStop();
    }

    @Override
    public void onSocialChanged() {
        // Changes can arrive while detached, and render calls requireContext, which throws then.
        if (isAdded()) render();
    }

    private boolean twoPane() {
        return getResources().getBoolean(R.bool.projects_chat_two_pane);
    }

    /** Opens a conversation in the pane, or on its own in one pane. */
    void open(String conv) {
        if (!ChatConv.valid(conv)) return;
        // A null pane means one pane (the flag was off when the view was built), so the
        // conversation opens on its own and mOpen stays unchanged.
        if (mPane == null) {
            ChatFragment.open(this, conv);
            return;
        }
        mOpen = conv;
        Bundle args = new Bundle();
        args.putString(ChatFragment.ARG_CONV, conv);
        ChatFragment chat = new ChatFragment();
        chat.setArguments(args);
        // The commit runs at once, so the render just after sees the new child, and it does not
        // throw if state was already saved.
        getChildFragmentManager().beginTransaction().replace(mPane.getId(), chat, ChatFragment.TAG).commitNowAllowingStateLoss();
        render();
    }

    /** Closes the conversation shown beside the list. */
    public void closeConversation(String conv) {
        // A close for any conversation other than the one shown is ignored, so a close from a
        // replaced chat leaves the current one open.
        if (mPane == null || conv == null || !conv.equals(mOpen)) return;
        Fragment shown = getChildFragmentManager().findFragmentById(mPane.getId());
        if (shown != null) getChildFragmentManager().beginTransaction().remove(shown).commitNowAllowingStateLoss();
        mOpen = null;
        render();
    }

    private void render() {
        // Nothing to draw before onCreateView has built the list.
        if (mList == null) return;
        mList.removeAllViews();
        SocialService service = SocialService.get(requireContext());
        ChatBook book = service.chat().book();
        SocialState state = service.state();
        String me = state.myId();
        // Sorted on a copy, so the book's own list keeps its order; with no book only the title
        // and the empty note show.
        List<ChatBook.Summary> all = book == null ? new ArrayList<>() : new ArrayList<>(book.summaries());
        // Compares b before a, so activity 200 sorts above 100.
        all.sort((a, b) -> Long.compare(b.activity, a.activity));
        TextView title = new TextView(requireContext());
        title.setText(R.string.projects_social_messages);
        title.setTextColor(ContextCompat.getColor(requireContext(), R.color.projects_bone_100));
        title.setTextSize(18);
        title.setPadding(24, 24, 24, 12);
        mList.addView(title);
        for (ChatBook.Summary s : all) {
            String name;
            if (ChatConv.isCrew(s.conv)) {
                SocialModel.Crew crew = state.crew(ChatConv.crewId(s.conv));
                name = crew == null ? ChatConv.crewId(s.conv) : crew.team.name;
            } else {
                // Without my id the other side of a direct conversation cannot be taken from it,
                // so the name falls back to "?".
                SocialModel.Profile p = me == null ? null : state.profile(ChatConv.other(s.conv, me));
                name = p == null ? "?" : p.name();
            }
            String line = s.last == null ? "" : ChatPreview.line(requireContext(), state, s.last, me, ChatConv.isCrew(s.conv));
            // With 3 unread for Ada the first line reads "Ada (3)" and the preview goes on the
            // second.
            CharSequence label = s.unread > 0 ? name + " (" + s.unread + ")\n" + line : name + "\n" + line;
            TextView row = CrewViews.actionRow(requireContext(),
                    ChatConv.isCrew(s.conv) ? R.drawable.projects_ic_crew : R.drawable.projects_ic_chat, label,
                    s.conv.equals(mOpen) ? R.color.projects_gold_300 : R.color.projects_bone_100, v -> open(s.conv));
            mList.addView(row);
        }
        if (all.isEmpty()) {
            TextView empty = new TextView(requireContext());
            empty.setText(R.string.projects_chat_empty_list);
            empty.setTextColor(ContextCompat.getColor(requireContext(), R.color.projects_ash_300));
            empty.setPadding(24, 12, 24, 12);
            mList.addView(empty);
        }
    }
}
