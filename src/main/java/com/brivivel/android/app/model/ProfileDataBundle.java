/*
 * Copies a social network person's name, position, company and avatar URL into a Parcelable so
 * they can travel in a Bundle or an Intent. The parcel methods write and read the four strings in
 * one fixed order, and that order is the whole format.
 */
package com.brivivel.android.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.androidsocialnetworks.lib.SocialPerson;

/** Badge fields taken from a social network person, to prefill a new badge. */
public class ProfileDataBundle implements Parcelable {
    public String name;
    public String position;
    public String company;
    public String iconUrl;

    public ProfileDataBundle() {
    }

    /**
     * person must not be null; its avatarURL becomes iconUrl.
     */
    public static ProfileDataBundle fromSocialPerson(SocialPerson person) {
        ProfileDataBundle bundle = new ProfileDataBundle();
        bundle.name = person.name;
        bundle.position = person.position;
        bundle.company = person.company;
        bundle.iconUrl = person.avatarURL;
        return bundle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order name, position, company, iconUrl must match createFromParcel, because changing
        // one side without the other shifts every field that follows.
        dest.writeString(name);
        dest.writeString(position);
        dest.writeString(company);
        dest.writeString(iconUrl);
    }

    public static final Creator<ProfileDataBundle> CREATOR = new Creator<ProfileDataBundle>() {
        @Override
        public ProfileDataBundle createFromParcel(Parcel in) {
            ProfileDataBundle bundle = new ProfileDataBundle();
            bundle.name = in.readString();
            bundle.position = in.readString();
            bundle.company = in.readString();
            bundle.iconUrl = in.readString();
            return bundle;
        }

        @Override
        public ProfileDataBundle[] newArray(int size) {
            return new ProfileDataBundle[size];
        }
    };
}
