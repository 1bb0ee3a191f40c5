/*
 * Handles incoming cloud messaging pushes on the worker thread of an IntentService and turns them
 * into local broadcasts, refreshed data and system notifications. onHandleIntent keeps only
 * regular messages, and processMessage takes the text from the "default" or "message" extra. It
 * then passes the bundle to three independent checks in turn: story notifications ("notify"), chat
 * ("chat" with the badge under "f") and announcements ("announcement"). Each check that matches
 * fills the injected fields from the application's object graph before using them, then blocks on
 * reactive data calls, which is allowed because the work runs off the main thread. Announcement
 * and story notifications share one id and are told apart by their tags, while chat notifications
 * use a second id tagged by conversation badge.
 */
package com.brivivel.android.app.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.brivivel.android.app.BrivivelActivityModule;
import com.brivivel.android.app.BaseBrivivelApplication;
import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.ModalEventActivity;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.fragments.ChatFragment;
import com.brivivel.android.app.fragments.slidingmenu.NotificationCenterFragment;
import com.brivivel.android.app.model.attendee.AbstractStory;
import com.brivivel.android.app.model.briefcase.ChatReadBriefcase;
import com.brivivel.android.app.model.chat.Message;
import com.brivivel.android.app.persistance.BriefcaseHelper;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.transformation.CropSquareTransformation;
import com.brivivel.android.app.utils.AppMetadataHelper;
import com.brivivel.android.app.utils.rx.FlattenOperator;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.squareup.picasso.Picasso;

import dagger.ObjectGraph;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import rx.Observable;

import timber.log.Timber;

public class GcmIntentService extends IntentService {

    /**
     * Both ids are passed to notify together with a tag, so notifications with different tags
     * coexist under the same id.
     */
    public static final int ANNOUNCEMENT_NOTIFICATION_ID = 98;
    public static final int CHAT_NOTIFICATION_ID = 99;

    /**
     * The text key tried first; FORMAT2 is read only when this one is missing or empty.
     */
    private static final String MESSAGE_KEY_FROM_GCM_SERVER_FORMAT1 = "default";
    private static final String MESSAGE_KEY_FROM_GCM_SERVER_FORMAT2 = "message";

    /**
     * Action of the local broadcast sent for a "notify" push; the pushed item id travels under
     * ITEM_ID.
     */
    public static final String ACTION_NOTIFICATION = "COM.BRIVIVEL.LIKE_REPLY_UPDATE";
    public static final String ITEM_ID = "itemId";


    /**
     * Set in onCreate, which runs before any onHandleIntent call.
     */
    LocalBroadcastManager mLocalBroadcastManager;
    NotificationManager mNotificationManager;
    /**
     * These injected fields stay null until a check method calls component.inject(this) for a
     * matching push.
     */
    @Inject AppMetadataHelper mAppMetadataHelper;
    @Inject ReactiveDataFacade mReactiveDataFacade;
    @Inject BriefcaseHelper mBriefcaseHelper;


    public GcmIntentService() {
        super("GcmIntentService");

    }

    @Override
    public void onCreate() {
        super.onCreate();

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        Timber.d("push intent: %s", intent.getExtras().toString());
        Timber.d("message type = %s", messageType);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
              /*
               * Filter messages based on message type. Just ignore any message types you're
               * not interested in, or that you don't recognize.
               *
               */
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // If it's a regular GCM message, do some work.

                processMessage(intent);

            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * All three checks run for every message, so a push carrying several keys produces several
     * effects; their boolean results are not used here.
     */
    private void processMessage(Intent intent) {
        final Bundle extra = intent.getExtras();
        String message = extra.getString(MESSAGE_KEY_FROM_GCM_SERVER_FORMAT1);
        // TextUtils.isEmpty treats both null and "" as missing. For example, "default" holding ""
        // falls back to the "message" extra.
        if (TextUtils.isEmpty(message)) {
            message = extra.getString(MESSAGE_KEY_FROM_GCM_SERVER_FORMAT2);
        }

        Timber.d("message = %s", message);

        checkNotifications(extra, message);
        checkChat(extra, message);
        checkAnnouncement(extra, message);


    }

    private void checkAnnouncement(Bundle extra, String message) {
        String announcementId = extra.getString("announcement");
        if (announcementId != null) {
            // The injected fields must be filled before use; each matching check extends the
            // application graph with an activity module and injects again.
            ObjectGraph component = BaseBrivivelApplication.getApp(this)
                    .getObjectGraph(null)
                    .plus(new BrivivelActivityModule(null));
            component.inject(this);

            String appName = mAppMetadataHelper.getApplicationName();
            Intent intent = new Intent(this, MainActivity.class);
            // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a new
            // instance on top of it.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            BaseAppActivity.putArgs(intent, getString(R.string.builder_app_id), null);

            showSimpleNotification(appName, message, intent, announcementId);

            // The data refresh runs after the notification is posted, so a refresh failure is only
            // logged and the notification stays. firstOrDefault(null) blocks until the first
            // emission or completion.
            try {
                mReactiveDataFacade.updateNotifications()
                        .toBlocking()
                        .firstOrDefault(null);
            } catch (Exception e) {
                Timber.e(e, "fail to update notifications");
            }

        }
    }

    /**
     * The id serves as both the notification tag and the PendingIntent request code, so it must be
     * non-null; both callers pass ids they have already checked for null.
     */
    private void showSimpleNotification(String appName, String message, Intent intent, String id) {
        // The request code follows the tag, so with FLAG_UPDATE_CURRENT each notification keeps
        // its own target and only a repeat of the same id replaces it.
        PendingIntent pIntent = PendingIntent.getActivity(this,
                id.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );


        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // BigTextStyle shows the whole message when the notification is expanded, whereas the
        // content text is cut to one line.
        Notification n  = new NotificationCompat.Builder(this)
                .setContentTitle(appName)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_launcher)
                .setSound(soundUri)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(pIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .build();

        NotificationManager manager
                = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The tag plus the shared announcement id means a later push with the same item or
        // announcement id replaces the earlier notification.
        manager.notify(id, ANNOUNCEMENT_NOTIFICATION_ID, n);
    }

    /**
     * Returns true as soon as a "notify" id is present, even when the later loading or
     * notification step fails; every exception is caught and logged.
     */
    private boolean checkNotifications(Bundle extra, String message) {
        boolean result = false;
        try {
            String itemId = extra.getString("notify");
            if(itemId != null) {
                result = true;
                ObjectGraph component = BaseBrivivelApplication.getApp(this)
                        .getObjectGraph(null)
                        .plus(new BrivivelActivityModule(null));
                component.inject(this);

                // The broadcast goes out before any loading, so listeners hear about the item
                // whether or not a matching story is found.
                Intent localIntent = new Intent(ACTION_NOTIFICATION);
                localIntent.putExtra(ITEM_ID, itemId);
                mLocalBroadcastManager.sendBroadcast(localIntent);

                // Refreshes the notification list and picks the first AbstractStory whose
                // entry.object.id equals the pushed id. In RxJava, first() raises an error when
                // nothing matches, which ends in the catch below and shows no notification.
                final AbstractStory story =
                        mReactiveDataFacade.updateNotifications()
                                .flatMap(notifications -> Observable.from(notifications)
                                        .ofType(AbstractStory.class)
                                        .filter(candidate -> itemId.equals(candidate.entry.object.id))
                                ).first()
                                .toBlocking()
                                .firstOrDefault(null);

                if(story != null) {

                    // The notification's click target is the intent the notification center builds
                    // for a click on this story.
                    final Intent intent = NotificationCenterFragment
                            .handleAbstractStoryClick(this,
                                    story,
                                    getString(R.string.builder_app_id));

                    String appName = mAppMetadataHelper.getApplicationName();

                    showSimpleNotification(appName, message, intent, itemId);
                }
            }

        } catch (Exception e) {
            Timber.e(e, "error while processing push (notifications)");
        }

        return result;
    }

    /**
     * Returns true whenever the "chat" id is non-empty, even if loading or posting later fails or
     * no unread messages remain.
     */
    private boolean checkChat(Bundle bundle, String message) {
        String messageId = bundle.getString("chat");
        if(!TextUtils.isEmpty(messageId)) {

            // The "f" extra is the conversation badge, which selects the conversation updates,
            // matches the read marker and tags the posted notification.
            String chatListBadge = bundle.getString("f");
            // The push text is "name: text". For example "Team: hi: there" gives the title "Team"
            // and the line "hi: there"; only the first separator splits. A push without text gives
            // empty ones.
            String[] split = (message == null ? "" : message).split(": ", 2);
            final String conversationName = split[0];
            final String lastMessage = split.length > 1 ? split[1] : "";

            // load chat for notification
            final ObjectGraph component = BaseBrivivelApplication.getApp(this)
                    .getObjectGraph(null)
                    .plus(new BrivivelActivityModule(null));
            // Injection must happen before the try block, because the pipeline below reads all
            // three injected fields.
            component.inject(this);

            Timber.d("message Id = %s", messageId);

            try {
                // The chain refreshes the chats, takes the first update for this badge and looks
                // up the last-read id stored for that badge, using "0" when none is stored. It
                // then keeps the messages whose id compares greater as a string. For example, with
                // last "105", message "107" is kept and "103" is dropped.
                final Observable<Message> singleAutoLoadedMessage =
                        mReactiveDataFacade.updateChat(null, null, 20)
                                .flatMap(ignored -> mReactiveDataFacade.getConversationUpdates(chatListBadge).first())
                                .flatMap(messages -> {
                                    final Observable<String> lastReadChatMessage =
                                            mBriefcaseHelper.<List<ChatReadBriefcase>>getBriefcaseObservable().first()
                                                    .lift(new FlattenOperator<>())
                                                    .ofType(ChatReadBriefcase.class)
                                                    .filter(briefcase -> briefcase.attrs.badge.equals(chatListBadge))
                                                    .map(briefcase -> briefcase.attrs.last)
                                                    .firstOrDefault("0");

                                    return lastReadChatMessage.flatMap(last ->
                                                    Observable.from(messages).filter(unread -> last.compareTo(unread.id) < 0)
                                    );
                                });

                // At most six unread messages are kept; single() blocks until the chain completes.
                final List<Message> messages = singleAutoLoadedMessage
                        .take(6)
                        .toList()
                        .toBlocking()
                        .single();

                Timber.d("Chat notificaiton loaded, count = %d", messages.size());

                Collections.reverse(messages);
                final int size = messages.size();

                // With nothing unread, no notification is posted.
                if(size == 0) {
                    return true;
                }

                final Message firstMessage = messages.get(0);
                // A single message puts its own text in the collapsed line; with more messages,
                // the count is shown there instead.
                final boolean needGenerateSingleMessage = size == 1;

                // A badge without an icon has "", which Picasso rejects; null loads no image, so
                // the launcher icon below stands in.
                String image = TextUtils.isEmpty(firstMessage.entry.fromBadge.attrs.icon) ? null : firstMessage.entry.fromBadge.attrs.icon;
                // Picasso's get() loads synchronously, which this worker thread allows. The image
                // is cropped square and sized to the platform's large notification icon width in
                // both dimensions.
                Bitmap bitmap = Picasso.with(this)
                        .load(image)
                        .transform(new CropSquareTransformation())
                        .resizeDimen(android.R.dimen.notification_large_icon_width,
                                android.R.dimen.notification_large_icon_width)
                        .get();

                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                }

                Timber.d("icon loaded");

                // build notification
                final String messageSubtitle = String.format("%d new messages", size);

                NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
                // Adds one inbox line per message, in the reversed order produced above.
                for(Message chatMessage : messages) {
                    style.addLine(chatMessage.entry.text);
                }
                style.setSummaryText(messageSubtitle);

                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                // The conversation screen opens with the badge, the receiving badge of the first
                // listed message and the title parsed from the push.
                final ChatFragment fragment = ChatFragment.newInstance(chatListBadge, firstMessage.entry.toBadge.id, conversationName);
                final Intent intent = ModalEventActivity.intent(this,
                        getString(R.string.builder_app_id),
                        null,
                        fragment);

                // Because the request code is fixed, every chat notification shares one
                // PendingIntent, and FLAG_UPDATE_CURRENT gives it the extras of the latest push.
                PendingIntent pIntent = PendingIntent.getActivity(this,
                        CHAT_NOTIFICATION_ID,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

                Timber.d("cooking notification");

                Notification n  = new NotificationCompat.Builder(this)
                        .setContentTitle(conversationName)
                        .setLargeIcon(bitmap)
                        .setSmallIcon(R.drawable.ic_stat_notify_messages)
                        .setContentText(needGenerateSingleMessage ? lastMessage : messageSubtitle)
                        .setStyle(style)
                        .setSound(soundUri)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setContentIntent(pIntent)
                        .build();

                // Tagging by badge keeps one notification per conversation, and each new push for
                // that conversation replaces it.
                mNotificationManager.notify(chatListBadge, CHAT_NOTIFICATION_ID, n);

                Timber.d("Chat notificaiton for %s", messages.toString());
            } catch (Exception e) {
                Timber.e(e, "message push processing failed");
            }
        }

        return !TextUtils.isEmpty(messageId);
    }

}
