/*
 * Stateless static helpers used across screens: error alerts, links inside text, null-tolerant
 * calls, mapping between the app's social networks and the social library's numeric ids, image and
 * view tweaks, and opening web pages. userError feeds showAlert, openBrowser reports failures
 * through userError, and the ticket-page helper builds its address for openBrowser. The other
 * helpers stand alone.
 */
package com.brivivel.android.app.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.androidsocialnetworks.lib.SocialPerson;
import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.AttendeeActivityFragment;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.guide.AboutDetailsFragment;
import com.brivivel.android.app.fragments.guide.ExhibitorDetailsFragment;
import com.brivivel.android.app.fragments.guide.SpeakerDetailsFragment;
import com.brivivel.android.app.fragments.guide.SponsorDetailsFragment;
import com.brivivel.android.app.fragments.schedule.SessionFragment;
import com.brivivel.android.app.model.SocialNetwork;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.exceptions.ExplainedException;
import com.brivivel.android.app.model.features.items.AboutItem;
import com.brivivel.android.app.model.features.items.Exhibitor;
import com.brivivel.android.app.model.features.items.Place;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.model.features.items.Speaker;
import com.brivivel.android.app.model.features.items.Sponsor;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.transformation.CropSquareTransformation;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Func0;

import timber.log.Timber;

/**
 * Small helpers shared by the screens.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Logs the error and tells the user: the message of an {@link ExplainedException} in the
     * error's causes, else the given message.
     */
    public static void userError(Context context, Throwable ex, String userMessage, String logMessage) {
        // The full error is logged even when the user sees a friendlier text.
        Timber.e(ex, logMessage);
        String message = userMessage;
        // Walks the cause chain starting from the outer error, and the first ExplainedException
        // wins. For example, an IOException wrapping one whose message is "Event is full" shows
        // "Event is full" instead of userMessage.
        for (Throwable cause = ex; cause != null; cause = cause.getCause()) {
            if (cause instanceof ExplainedException) {
                message = cause.getMessage();
                break;
            }
        }
        showAlert(context, message);
    }

    /**
     * A dialog with the message and an OK button; nothing when the screen is gone.
     */
    public static void showAlert(Context context, String message) {
        // A null context, such as from a fragment that is no longer attached, leaves nowhere to
        // show a dialog.
        if (context == null) {
            return;
        }
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Makes the first occurrence of the text inside the view's text a link that runs the action.
     */
    public static void clickify(TextView view, String clickableText, Action0 action) {
        CharSequence text = view.getText();
        // Only the first occurrence is linked; e.g. "terms and terms" with "terms" links
        // characters 0 to 5. If the text is not found, the view is left unchanged.
        int start = text.toString().indexOf(clickableText);
        if (start < 0) {
            return;
        }
        // An existing SpannableString is reused, so links from earlier calls stay and several
        // words can be made clickable one after another.
        SpannableString spannable = text instanceof SpannableString ? (SpannableString) text : new SpannableString(text);
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                action.call();
            }
        }, start, start + clickableText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(spannable);
        // Without LinkMovementMethod, the TextView does not pass taps to the ClickableSpan.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static Bundle fromStringPair(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    /**
     * The function's value, or null when it runs into a null.
     */
    public static <T> T nullSafe(Func0<T> func) {
        try {
            // Any NullPointerException thrown inside the function, however deep, becomes null.
            // Other exceptions still propagate.
            return func.call();
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * The function's value, or the fallback when it runs into a null or gives null.
     */
    public static <T> T nullSafe(Func0<T> func, T fallback) {
        T value = nullSafe(func);
        // A null that the function returns normally is treated the same as one it runs into.
        return value != null ? value : fallback;
    }

    /**
     * Runs the action; one that runs into a null just stops.
     */
    public static void nullSafe(Action0 action) {
        try {
            action.call();
        } catch (NullPointerException e) {
            // Logged at debug level only, so the caller never learns that the action stopped.
            Timber.d("nullSafe: %s", e.getMessage());
        }
    }

    /**
     * The app's network for the social library's network id (1 Twitter, 2 LinkedIn, 3 Google+,
     * 4 Facebook).
     */
    public static SocialNetwork getBrivivelSocialNetworkById(int socialNetworkId) {
        switch (socialNetworkId) {
            case 1:
                return SocialNetwork.twitter;
            case 2:
                return SocialNetwork.linkedin;
            case 3:
                return SocialNetwork.google;
            case 4:
                return SocialNetwork.facebook;
            default:
                // Ids outside 1 to 4 throw rather than return null, so callers get a clear failure
                // for a network the app does not know.
                throw new IllegalArgumentException("Unknown social network id " + socialNetworkId);
        }
    }

    /**
     * The social library's network for the app's network, null for the email account.
     */
    public static com.androidsocialnetworks.lib.SocialNetwork getSocialNetworkByBrivivelSn(
            SocialNetworkManager manager, SocialNetwork socialNetwork) {
        // The inverse of getBrivivelSocialNetworkById, using the same four library ids.
        switch (socialNetwork) {
            case twitter:
                return manager.getSocialNetwork(1);
            case linkedin:
                return manager.getSocialNetwork(2);
            case google:
                return manager.getSocialNetwork(3);
            case facebook:
                return manager.getSocialNetwork(4);
            default:
                // Any other constant, such as the email account, has no library network.
                return null;
        }
    }

    /**
     * Links the person's social account to the signed-in profile, then stores the account's
     * details in the profile settings ("&lt;network&gt;_metadata").
     */
    public static Observable<String> profileConnectAndFill(SocialPerson socialPerson,
                                                           com.androidsocialnetworks.lib.SocialNetwork socialNetwork,
                                                           SocialProvider socialProvider,
                                                           ObjectMapper objectMapper) {
        // The login response is discarded. It only orders the steps, so the metadata is saved
        // after the account is linked, and the result is whatever saveSocialMetadata emits. A
        // login error skips the save and goes to the subscriber.
        return socialProvider.login(getBrivivelSocialNetworkById(socialNetwork.getID()), socialPerson.id)
                .flatMap(loginResponse -> RxUtils.saveSocialMetadata(socialPerson, socialNetwork.getID(),
                        socialProvider, objectMapper));
    }

    /**
     * Paints the image in one colour, keeping its shape.
     */
    public static void setImageViewOverrideColor(ImageView imageView, int color) {
        // SRC_IN keeps the image's transparency and replaces its colours, so an icon keeps its
        // outline and changes only its colour.
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Shows the value, or hides the view when the value is empty.
     */
    public static void setValueOrHide(String value, TextView textView) {
        // Both null and "" hide the view, and GONE also frees the space it took.
        if (TextUtils.isEmpty(value)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(value);
            // Made visible again in case an earlier call hid the view.
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The details screen of a guide item or an attendee, null for anything else (e.g. a track,
     * which has no screen of its own).
     */
    public static BaseAppFragment getItemDetailsFragment(Object item) {
        if (item instanceof Speaker) {
            return SpeakerDetailsFragment.newInstance(((Speaker) item).id);
        } else if (item instanceof Sponsor) {
            return SponsorDetailsFragment.newInstance(((Sponsor) item).id);
        } else if (item instanceof Exhibitor) {
            return ExhibitorDetailsFragment.newInstance(((Exhibitor) item).id);
        } else if (item instanceof AboutItem) {
            // About items and places share one text screen, fed with title and content, or name
            // and description.
            return AboutDetailsFragment.newInstance(((AboutItem) item).title, ((AboutItem) item).content);
        } else if (item instanceof Place) {
            return AboutDetailsFragment.newInstance(((Place) item).name, ((Place) item).description);
        } else if (item instanceof Session) {
            return SessionFragment.newInstance(((Session) item).id);
        } else if (item instanceof Attendee) {
            return AttendeeActivityFragment.newInstance(((Attendee) item).id);
        }
        return null;
    }

    public static void crossfade(View in, View out) {
        crossfade(in, out, null);
    }

    /**
     * Fades the first view in and the second out; the listener hears the end of the fade-out.
     */
    public static void crossfade(View in, View out, Animator.AnimatorListener listener) {
        // Uses the platform's short animation time, so the fade matches other system transitions.
        int duration = in.getResources().getInteger(android.R.integer.config_shortAnimTime);
        // Alpha is set to 0 before the view becomes visible, so it does not flash at full opacity.
        in.setAlpha(0f);
        in.setVisibility(View.VISIBLE);
        // Clearing the listener matters because a view's animator keeps its listener between
        // animations. Without this, a view that was faded out earlier would be hidden again when
        // its fade-in ends.
        in.animate().alpha(1f).setDuration(duration).setListener(null);
        out.animate().alpha(0f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the outgoing view becomes GONE. Its alpha stays 0, which the fade-in branch
                // resets when the view is shown again.
                out.setVisibility(View.GONE);
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }
        });
    }

    public static int dipToPixels(Context context, int dip) {
        // Adding 0.5 rounds to the nearest pixel: 3 dip at density 1.5 gives 4.5 + 0.5 = 5.0, so
        // 5, where truncating alone would give 4.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * E.g. "5 minutes ago".
     */
    public static CharSequence getRelativeTimeSpanString(long time) {
        // Measured from the current clock on each call, with whole minutes as the smallest unit.
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view's window token picks the window whose keyboard is hidden, so the view must be
        // attached to a window.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Loads the avatar, or shows the default one when there is none or it fails.
     */
    public static void loadAvatarOrDefault(Context context, String url, ImageView imageView) {
        Picasso.with(context)
                .load(TextUtils.isEmpty(url) ? null : url)
                .placeholder(R.drawable.no_avatar)
                .error(R.drawable.no_avatar)
                .transform(new CropSquareTransformation())
                .into(imageView);
    }

    public static ButterKnife.Action<View> visibilityAction(int visibility) {
        // Meant for ButterKnife.apply over a list of views; the index is unused.
        return (view, index) -> view.setVisibility(visibility);
    }

    /**
     * Sets the background, keeping the view's padding.
     */
    public static void setupBackgroundResource(View view, int resource) {
        // Padding is saved first because setBackgroundResource can replace it with the drawable's
        // own padding, e.g. from a nine-patch.
        int left = view.getPaddingLeft();
        int top = view.getPaddingTop();
        int right = view.getPaddingRight();
        int bottom = view.getPaddingBottom();
        view.setBackgroundResource(resource);
        view.setPadding(left, top, right, bottom);
    }

    /**
     * Opens the address in a browser; one without a scheme is taken as http.
     */
    public static void openBrowser(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (!url.contains("://")) {
            url = "http://" + url;
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // When no app can handle the address, the user gets an alert rather than a crash.
            userError(context, e, "No application can open " + url, "open browser");
        }
    }

    /**
     * A new empty file in the app's cache directory.
     */
    public static File cretateTmpFile(Context context) throws IOException {
        // The prefix "tmp" and a null suffix give a unique name ending in ".tmp". The file is not
        // deleted automatically.
        return File.createTempFile("tmp", null, context.getCacheDir());
    }

    /**
     * Opens the ticket page of the Eventbrite event in a browser.
     */
    public static void openEventbriteBuyTicketsPage(Context context, String eventbriteEventId) {
        // The event id is filled into the string resource's format to build the ticket page
        // address.
        openBrowser(context, context.getString(R.string.eventbrite_tickets_url, eventbriteEventId));
    }
}
