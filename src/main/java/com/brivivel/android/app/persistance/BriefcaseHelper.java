/*
 * Keeps an in-memory map of briefcase entries by id that mirrors a JSON list in the event storage,
 * and republishes a read-only snapshot through a behavior subject after every change. The
 * constructor loads storage and emits the first snapshot. saveLocal puts an entry, writes storage
 * and emits; when someone is signed in it then starts a sync. sync sends the entries without a rev
 * to the server on a single-thread scheduler and merges the answer back, which again writes
 * storage and emits. The map is guarded by the instance lock, and emissions happen outside it.
 */
package com.brivivel.android.app.persistance;

import android.content.SharedPreferences;

import com.brivivel.android.app.annotations.BriefcaseEventId;
import com.brivivel.android.app.data.Bookmarkable;
import com.brivivel.android.app.model.briefcase.BookmarkableBriefcase;
import com.brivivel.android.app.model.briefcase.Briefcase;
import com.brivivel.android.app.model.briefcase.FollowBriefcase;
import com.brivivel.android.app.model.briefcase.ScheduleBriefcase;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.providers.SocialProvider;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.Observable;
import rx.Scheduler;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

import timber.log.Timber;

/**
 * The briefcase: bookmarks, "my schedule" sessions and chat read marks of the signed-in person,
 * kept in the event storage and synced with the server, which holds them for every event.
 */
@Singleton
public class BriefcaseHelper {

    private static final String KEY_BRIEFCASES = "briefcases";
    /**
     * The one list type used to read storage, write storage and read the server answer, so all
     * three share one format.
     */
    private static final TypeReference<List<Briefcase>> BRIEFCASES = new TypeReference<List<Briefcase>>() { };
    /** One sync at a time, so that the server gets the changes in the order they were made. */
    private static final Scheduler SYNCS = Schedulers.from(Executors.newSingleThreadExecutor());

    private final SharedPreferences mStorage;
    private final ObjectMapper mMapper;
    private final SocialProvider mSocialProvider;
    /**
     * Compared with each entry's event id to decide whether a bookmark or schedule entry counts in
     * this graph.
     */
    private final String mBriefcaseEventId;

    /** The entries by id, in the order they came. */
    private final Map<String, Briefcase> mBriefcases = new LinkedHashMap<>();
    /**
     * Replays the latest snapshot to each new subscriber; it always holds one after construction.
     */
    private final BehaviorSubject<List<Briefcase>> mUpdates = BehaviorSubject.create();
    /**
     * Set by the first getBriefcaseObservable call made while signed in, and never reset.
     */
    private Observable<?> mFirstSync;

    @Inject
    public BriefcaseHelper(SharedPreferences eventStorage, ObjectMapper mapper,
                           SocialProvider socialProvider,
                           @BriefcaseEventId String briefcaseEventId) {
        mStorage = eventStorage;
        mMapper = mapper;
        mSocialProvider = socialProvider;
        mBriefcaseEventId = briefcaseEventId;
        // Of stored entries with a repeated id, the last one read stays, at the position of the
        // first.
        for (Briefcase briefcase : readStorage()) {
            mBriefcases.put(briefcase.id, briefcase);
        }
        // Seeds the subject, so a subscriber who is signed out gets the stored entries at once
        // instead of waiting.
        mUpdates.onNext(snapshot());
    }

    /**
     * All entries (every event's, hidden ones included), again after each change. For a
     * signed-in person the first answer waits for one sync with the server, so that entries
     * saved in another event's storage (e.g. a chat read mark) are known. Typed by the caller's
     * list type; the elements are Briefcases.
     */
    @SuppressWarnings("unchecked")
    public <T extends List<?>> Observable<T> getBriefcaseObservable() {
        synchronized (this) {
            // The lock keeps two first callers from each starting a sync.
            if (mFirstSync == null && mSocialProvider.isLoggedIn()) {
                // A failed first sync is logged and replaced by the current snapshot, so
                // subscribers still get the stored entries. cache shares the one network call
                // among all later callers.
                mFirstSync = sync().doOnError(ex -> Timber.e(ex, "briefcase sync failed"))
                        .onErrorReturn(ex -> snapshot()).cache();
            }
        }
        // Signed in, the subject's values are passed on only after the cached sync has emitted its
        // single value; the unchecked cast only changes the declared list type.
        return (Observable<T>) (mFirstSync == null ? mUpdates : mFirstSync.last().flatMap(any -> mUpdates));
    }

    /** True when the item is bookmarked in this graph's event (or app). */
    public synchronized boolean isBookmarked(Bookmarkable item) {
        final Briefcase briefcase = mBriefcases.get(item.getId());
        // Only a FollowBriefcase under the item's id counts; a ScheduleBriefcase with the same id
        // is not a bookmark.
        return briefcase instanceof FollowBriefcase && isShownHere((BookmarkableBriefcase) briefcase);
    }

    /** True when the session is in "my schedule" of this graph's event (or app). */
    public synchronized boolean isInMySchedule(Session session) {
        final Briefcase briefcase = mBriefcases.get(session.id);
        // Only a ScheduleBriefcase under the session's id counts.
        return briefcase instanceof ScheduleBriefcase && isShownHere((BookmarkableBriefcase) briefcase);
    }

    private boolean isShownHere(BookmarkableBriefcase briefcase) {
        // Hidden entries and entries of other events are kept and synced but count as absent here;
        // an entry with a null event id never matches, since equals is called on the configured
        // id.
        return !briefcase.isBriefcaseHidden() && mBriefcaseEventId.equals(briefcase.getEventId());
    }

    /**
     * Stores the entry (replacing the one of its id) on the device; a signed-in person's
     * briefcase is then synced with the server.
     */
    public void saveLocal(Briefcase briefcase) {
        final List<Briefcase> all;
        synchronized (this) {
            // An existing id is replaced in place and keeps its position in the iteration order.
            mBriefcases.put(briefcase.id, briefcase);
            // Snapshot and storage write happen under the lock, so storage holds exactly the list
            // about to be emitted.
            all = snapshot();
            writeStorage(all);
        }
        // Emitted outside the lock, so subscribers run without holding it.
        mUpdates.onNext(all);
        if (mSocialProvider.isLoggedIn()) {
            // The result arrives through the subject by way of merge, and errors are only logged.
            // The saved entry is sent only if its rev is null or empty.
            sync().subscribe(list -> { }, ex -> Timber.e(ex, "briefcase sync failed"));
        }
    }

    /**
     * Sends the entries changed on the device to the server and takes the server's entries
     * (those of every event) in; of two entries of one id the later one stays, and a change not
     * sent yet stays over the server's entry of the same second. Emits the merged briefcase.
     * Signed out, it is the device's briefcase as it is.
     */
    public Observable<List<Briefcase>> sync() {
        // Signed out there is no server round trip; the snapshot is emitted at once on the
        // caller's thread.
        if (!mSocialProvider.isLoggedIn()) {
            return Observable.just(snapshot());
        }
        // defer collects the unsent entries on the SYNCS thread when the sync actually runs, so a
        // sync queued behind another sees the entries as that one left them.
        return Observable.defer(() -> {
            final List<Briefcase> changed = new ArrayList<>();
            synchronized (this) {
                for (Briefcase briefcase : mBriefcases.values()) {
                    // A null or empty rev marks an entry the server has not confirmed yet, so it
                    // is sent.
                    if (briefcase.rev == null || briefcase.rev.isEmpty()) {
                        changed.add(briefcase);
                    }
                }
            }
            try {
                // Written with the list type, so that each entry keeps its "type".
                final JsonNode items = mMapper.readTree(mMapper.writerFor(BRIEFCASES).writeValueAsBytes(changed));
                // Blocks the single SYNCS thread until the server answers, which keeps the syncs
                // strictly one after another.
                final JsonNode answer = mSocialProvider.call("briefcaseSync", "items", items).toBlocking().single();
                // The answer is read as a whole briefcase list with the same type as storage, then
                // merged.
                return Observable.just(merge(mMapper.convertValue(answer, BRIEFCASES)));
            } catch (Exception e) {
                return Observable.error(e);
            }
        }).subscribeOn(SYNCS);
    }

    private List<Briefcase> merge(List<Briefcase> fromServer) {
        final List<Briefcase> all;
        synchronized (this) {
            for (Briefcase server : fromServer) {
                final Briefcase local = mBriefcases.get(server.id);
                // The server entry wins when there is no local one or when it is newer; on equal
                // timestamps it wins only if the local one already has a rev. Local ts 5 with no
                // rev against server ts 5 keeps the local one; local ts 5 with rev "a" against
                // server ts 5 takes the server's; local ts 7 against server ts 5 keeps the local
                // one.
                if (local == null || local.timestamp < server.timestamp
                        || local.timestamp == server.timestamp && local.rev != null && !local.rev.isEmpty()) {
                    mBriefcases.put(server.id, server);
                }
            }
            // Local entries missing from the answer stay, because the merge only adds or replaces.
            all = snapshot();
            writeStorage(all);
        }
        mUpdates.onNext(all);
        return all;
    }

    private synchronized List<Briefcase> snapshot() {
        // A copy wrapped read-only, so later map changes never show through lists already emitted.
        return Collections.unmodifiableList(new ArrayList<>(mBriefcases.values()));
    }

    private List<Briefcase> readStorage() {
        try {
            // A missing key reads as an empty JSON array, and a stored literal null becomes an
            // empty list.
            final List<Briefcase> stored = mMapper.readValue(mStorage.getString(KEY_BRIEFCASES, "[]"), BRIEFCASES);
            return stored != null ? stored : Collections.<Briefcase>emptyList();
        } catch (Exception e) {
            Timber.e(e, "can not read the briefcase");
            // Unreadable storage starts the helper empty, and the next write replaces what was
            // stored.
            return Collections.emptyList();
        }
    }

    private void writeStorage(List<Briefcase> all) {
        try {
            // apply() writes in the background; a failed serialization is logged and storage keeps
            // its previous value.
            mStorage.edit().putString(KEY_BRIEFCASES, mMapper.writerFor(BRIEFCASES).writeValueAsString(all)).apply();
        } catch (Exception e) {
            Timber.e(e, "can not store the briefcase");
        }
    }
}
