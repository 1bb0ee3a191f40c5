/*
 * Runs one chat screen. onCreate reads both badge ids, builds the adapter and asks the server for
 * the newest CHAT_PAGE messages. onViewCreated subscribes to this conversation's stream, which
 * that request feeds. Each emission arrives newest first; it is reversed for display, scrolled to
 * the bottom, and its newest id is marked read once. Sending uses the social provider's chatSend
 * call; on success it reports the send, clears the field and requests the newest messages again.
 */
package com.brivivel.android.app.fragments;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.gcm.GcmIntentService;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.briefcase.ChatReadBriefcase;
import com.brivivel.android.app.model.chat.Message;
import com.brivivel.android.app.persistance.BriefcaseHelper;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

/**
 * The private conversation between my badge and another badge: its messages, oldest at the top,
 * and a field to send one more. Every message shown is marked read (a ChatReadBriefcase for the
 * other badge), so that pushes notify only newer ones.
 */
public class ChatFragment extends BaseAppFragment implements Injectable {

    /**
     * Argument keys are prefixed with the class name so they stay distinct inside the arguments
     * bundle.
     */
    private static final String PARAM_CONVERSATION_BADGE = "ChatFragment.PARAM_CONVERSATION_BADGE";
    private static final String PARAM_MY_BADGE = "ChatFragment.PARAM_MY_BADGE";
    private static final String PARAM_TITLE = "ChatFragment.PARAM_TITLE";

    /** Messages fetched per refresh, as the push handler does. */
    private static final int CHAT_PAGE = 20;

    @InjectView(R.id.list) ListView mListView;
    @InjectView(R.id.chat_empty_text_view) TextView mEmptyTextView;
    @InjectView(R.id.chat_message_edit_text) EditText mMessageEditText;

    @Inject ReactiveDataFacade mReactiveDataFacade;
    @Inject SocialProvider mSocialProvider;
    @Inject BriefcaseHelper mBriefcaseHelper;
    @Inject KeenHelper mKeenHelper;

    /**
     * The other badge's id serves as the stream key, the ChatReadBriefcase target and the
     * notification tag.
     */
    private String mConversationBadge;
    /**
     * A message whose sender badge id equals this one is drawn as mine.
     */
    private String mMyBadge;
    private MessagesAdapter mAdapter;
    /** The newest message marked read by this screen. */
    private String mLastRead;

    /**
     * @param conversationBadge the other side's badge id
     * @param myBadge           the badge I write with
     * @param title             the other side's name
     */
    public static ChatFragment newInstance(String conversationBadge, String myBadge, String title) {
        Bundle args = new Bundle();
        args.putString(PARAM_CONVERSATION_BADGE, conversationBadge);
        args.putString(PARAM_MY_BADGE, myBadge);
        args.putString(PARAM_TITLE, title);
        ChatFragment fragment = new ChatFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_chat;
    }

    @Override
    public String getTitle(Context context) {
        return getArguments().getString(PARAM_TITLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConversationBadge = getArguments().getString(PARAM_CONVERSATION_BADGE);
        mMyBadge = getArguments().getString(PARAM_MY_BADGE);
        // Built here, not in onViewCreated, so it belongs to the fragment and is set on each new
        // list view.
        mAdapter = new MessagesAdapter(getActivity(), mMyBadge);

        // The newest messages from the server; they reach the conversation stream below.
        unsubscribeOnDestroy(
                mReactiveDataFacade.updateChat(null, null, CHAT_PAGE)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(messages -> { },
                                ex -> Utils.userError(getActivity(), ex, "Can not load messages", "chat load failed"))
        );
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView.setAdapter(mAdapter);
        mListView.setEmptyView(mEmptyTextView);

        // Subscribed per view because it updates the list. Errors are only logged, and whatever is
        // already shown stays.
        unsubscribeOnDestroyView(
                mReactiveDataFacade.getConversationUpdates(mConversationBadge)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::showMessages,
                                ex -> Timber.e(ex, "conversation with %s failed", mConversationBadge))
        );
    }

    /**
     * @param newestFirst the conversation as the data layer gives it
     */
    private void showMessages(List<Message> newestFirst) {
        // The list is copied before reversing, so the data layer's list is left unchanged; the
        // copy is in oldest-first order for the rows.
        List<Message> messages = new ArrayList<>(newestFirst);
        Collections.reverse(messages);
        mAdapter.swap(messages);
        if (!messages.isEmpty()) {
            // Selecting the last row scrolls to the newest message at the bottom.
            mListView.setSelection(messages.size() - 1);
            // The first element of the original list is the newest. For example, ids [m3, m2, m1]
            // display as m1, m2, m3, and m3 is marked read.
            markRead(newestFirst.get(0).id);
        }
    }

    private void markRead(String newestId) {
        // A repeated emission with the same newest message writes no second briefcase and does not
        // cancel the notification again.
        if (newestId == null || newestId.equals(mLastRead)) {
            return;
        }
        mLastRead = newestId;
        mBriefcaseHelper.saveLocal(new ChatReadBriefcase(mConversationBadge, newestId));
        // The push notification of this conversation has nothing unread left to show.
        NotificationManager notificationManager =
                (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is tagged with the other badge id, so only this conversation's
        // notification is removed.
        notificationManager.cancel(mConversationBadge, GcmIntentService.CHAT_NOTIFICATION_ID);
    }

    @OnClick(R.id.chat_send_button)
    protected void sendMessage() {
        String text = mMessageEditText.getText().toString();
        // Whitespace-only input is not sent; any other text goes out exactly as typed, without
        // trimming.
        if (TextUtils.isEmpty(text.trim())) {
            return;
        }
        // The reply's "id" field is read as text and passed to onMessageSent. On failure the typed
        // text stays in the field so it can be sent again.
        unsubscribeOnDestroy(
                mSocialProvider.call("chatSend",
                        "fromBadgeId", mMyBadge, "toBadgeId", mConversationBadge, "text", text)
                        .map(result -> result.path("id").asText())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onMessageSent,
                                ex -> Utils.userError(getActivity(), ex, "Message was not sent", "chat send failed"))
        );
    }

    private void onMessageSent(String messageId) {
        mKeenHelper.reportChatSend(messageId);
        // The field is cleared only after the server has accepted the message.
        mMessageEditText.setText("");
        // Brings the message into the conversation.
        mReactiveDataFacade.updateChat(null, null, CHAT_PAGE);
    }

    /**
     * Rows of the conversation: mine on the right, the other side's on the left with its avatar.
     */
    static class MessagesAdapter extends ImmutableListCustomViewAdapter<Message> {

        private final String mMyBadge;

        MessagesAdapter(Context context, String myBadge) {
            // Starts empty; showMessages swaps in each whole list.
            super(context, new ArrayList<>());
            mMyBadge = myBadge;
        }

        @Override
        protected View newView(LayoutInflater inflater, ViewGroup parent) {
            View view = inflater.inflate(R.layout.chat_fragment_item, parent, false);
            // The holder is kept in the view's tag so bindView skips the view lookups.
            view.setTag(new ViewHolder(view));
            return view;
        }

        @Override
        protected void bindView(View view, Message message, int position) {
            ViewHolder holder = (ViewHolder) view.getTag();
            Message.Entry entry = message.entry;
            // A message without a sender, or a screen without my badge id, counts as the other
            // side's.
            boolean mine = entry.fromBadge != null && mMyBadge != null && mMyBadge.equals(entry.fromBadge.id);

            holder.row.setGravity(mine ? Gravity.RIGHT : Gravity.LEFT);
            holder.bubble.setBackgroundResource(mine ? R.color.chat_mine_background : R.color.chat_other_background);
            // Both branches set the avatar's visibility, so a reused row is correct whichever side
            // it showed before.
            holder.avatar.setVisibility(mine ? View.GONE : View.VISIBLE);
            if (!mine) {
                // A missing sender or attrs passes a null icon.
                Utils.loadAvatarOrDefault(getContext(), entry.fromBadge != null && entry.fromBadge.attrs != null
                        ? entry.fromBadge.attrs.icon : null, holder.avatar);
            }
            holder.text.setText(entry.text);
            // A message without createdAt passes null for the time.
            Utils.setValueOrHide(entry.createdAt != null
                    ? Utils.getRelativeTimeSpanString(entry.createdAt.getTime()).toString() : null, holder.time);
        }

        /**
         * Views are injected once per inflated row, in the constructor.
         */
        static class ViewHolder {
            @InjectView(R.id.chat_row_layout) LinearLayout row;
            @InjectView(R.id.chat_bubble_layout) View bubble;
            @InjectView(R.id.chat_avatar_image_view) ImageView avatar;
            @InjectView(R.id.chat_text_view) TextView text;
            @InjectView(R.id.chat_time_text_view) TextView time;

            ViewHolder(View view) {
                ButterKnife.inject(this, view);
            }
        }
    }
}
