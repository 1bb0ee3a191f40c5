package com.brivivel.android.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.ModalEventActivity;
import com.brivivel.android.app.annotations.AppId;
import com.brivivel.android.app.annotations.BriefcaseEventId;
import com.brivivel.android.app.annotations.EventId;
import com.brivivel.android.app.annotations.IsSingle;
import com.brivivel.android.app.fragments.AttendeeActivityFragment;
import com.brivivel.android.app.fragments.AttendeeFragment;
import com.brivivel.android.app.fragments.BadgesListFragment;
import com.brivivel.android.app.fragments.ChatFragment;
import com.brivivel.android.app.fragments.EventCodeFragment;
import com.brivivel.android.app.fragments.EventsListFragment;
import com.brivivel.android.app.fragments.LoginFragment;
import com.brivivel.android.app.fragments.PeopleFragment;
import com.brivivel.android.app.fragments.PhotoDetailsFragment;
import com.brivivel.android.app.fragments.PostDetailsFragment;
import com.brivivel.android.app.fragments.RequestADemoFragment;
import com.brivivel.android.app.fragments.SendMessageFragment;
import com.brivivel.android.app.fragments.TimeLineFragment;
import com.brivivel.android.app.fragments.bookmarks.BookmarkEventFragment;
import com.brivivel.android.app.fragments.bookmarks.BookmarksFragment;
import com.brivivel.android.app.fragments.eventbrite.BarcodeScannerFragment;
import com.brivivel.android.app.fragments.eventbrite.EventbriteLoginFragment;
import com.brivivel.android.app.fragments.eventbrite.EventbriteOrderFragment;
import com.brivivel.android.app.fragments.guide.ExhibitorDetailsFragment;
import com.brivivel.android.app.fragments.guide.ExhibitorsFragment;
import com.brivivel.android.app.fragments.guide.GuideDashboardFragment;
import com.brivivel.android.app.fragments.guide.GuideDashboardListFragment;
import com.brivivel.android.app.fragments.guide.GuildeDashboardGridFragment;
import com.brivivel.android.app.fragments.guide.NewsQueryFragment;
import com.brivivel.android.app.fragments.guide.SponsorsFragment;
import com.brivivel.android.app.fragments.guide.AboutListFragment;
import com.brivivel.android.app.fragments.guide.SpeakersFragment;
import com.brivivel.android.app.fragments.guide.SpeakersInSessionFragment;
import com.brivivel.android.app.fragments.profile.ResetPasswordStep1Fragment;
import com.brivivel.android.app.fragments.profile.ResetPasswordStep2Fragment;
import com.brivivel.android.app.fragments.profile.SignupStep1Fragment;
import com.brivivel.android.app.fragments.profile.SignupStep2Fragment;
import com.brivivel.android.app.fragments.schedule.ScheduleFilteredByTracksFragment;
import com.brivivel.android.app.fragments.settings.BadgePanelFragment;
import com.brivivel.android.app.fragments.settings.EventBadgeSettings;
import com.brivivel.android.app.fragments.settings.ProfileSettingsFragment;
import com.brivivel.android.app.fragments.settings.SocialPanelFragment;
import com.brivivel.android.app.fragments.slidingmenu.LeftMenuFragment;
import com.brivivel.android.app.fragments.slidingmenu.NotificationCenterFragment;
import com.brivivel.android.app.fragments.slidingmenu.SearchFragment;
import com.brivivel.android.app.gcm.GcmIntentService;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.providers.TimeLineAgregator;
import com.brivivel.android.app.utils.AppMetadataHelper;

import dagger.Module;
import dagger.Provides;

/**
 * The bindings of one event (or of the app level when the event id is null), plussed on the app
 * graph of {@link BaseBrivivelApplication#getObjectGraph(String)}. The data classes
 * (SocialProvider, ReactiveDataFacade, HoustonProvider, BriefcaseHelper, ...) are @Inject
 * classes made in this graph, one per graph.
 */
@Module(
        injects = {
                MainActivity.class,
                ModalEventActivity.class,
                GcmIntentService.class,
                HoustonProvider.class,
                TimeLineAgregator.class,
                AttendeeActivityFragment.class,
                AttendeeFragment.class,
                ChatFragment.class,
                PeopleFragment.class,
                BadgesListFragment.class,
                EventCodeFragment.class,
                EventsListFragment.class,
                LoginFragment.class,
                PhotoDetailsFragment.class,
                PostDetailsFragment.class,
                RequestADemoFragment.class,
                SendMessageFragment.class,
                TimeLineFragment.class,
                BookmarkEventFragment.class,
                BookmarksFragment.class,
                BarcodeScannerFragment.class,
                EventbriteLoginFragment.class,
                EventbriteOrderFragment.class,
                ExhibitorDetailsFragment.class,
                ExhibitorsFragment.class,
                GuideDashboardFragment.class,
                GuideDashboardListFragment.class,
                GuildeDashboardGridFragment.class,
                NewsQueryFragment.class,
                SponsorsFragment.class,
                AboutListFragment.class,
                SpeakersFragment.class,
                SpeakersInSessionFragment.class,
                ResetPasswordStep1Fragment.class,
                ResetPasswordStep2Fragment.class,
                SignupStep1Fragment.class,
                SignupStep2Fragment.class,
                ScheduleFilteredByTracksFragment.class,
                BadgePanelFragment.class,
                EventBadgeSettings.class,
                ProfileSettingsFragment.class,
                SocialPanelFragment.class,
                LeftMenuFragment.class,
                SearchFragment.class,
                NotificationCenterFragment.class,
        },
        addsTo = BrivivelModule.class,
        library = true,
        complete = false
)
public class BrivivelActivityModule {

    private final String mEventId;

    public BrivivelActivityModule(String eventId) {
        mEventId = eventId;
    }

    /** The event of the graph; null at the app level. */
    @Provides @EventId String provideEventId() {
        return mEventId;
    }

    /** Bookmarks are filed under the event id, else under the app id. */
    @Provides @BriefcaseEventId String provideBriefcaseEventId(@AppId String appId) {
        return mEventId != null ? mEventId : appId;
    }

    @Provides @IsSingle boolean provideIsSingle(AppMetadataHelper appMetadataHelper) {
        return appMetadataHelper.isSingle();
    }

    /**
     * The event storage: "storate_&lt;appId&gt;_&lt;eventId&gt;" (eventId "null" at the app level).
     */
    @Provides SharedPreferences provideEventStorage(Context context, @AppId String appId) {
        return context.getSharedPreferences(String.format("storate_%s_%s", appId, mEventId),
                Context.MODE_PRIVATE);
    }
}
