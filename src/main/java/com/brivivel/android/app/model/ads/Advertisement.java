/*
 * Jackson model of an ad row. Its two JsonIgnore fields are never read from JSON and stay empty
 * until they are set after parsing, and getEntryType maps the type string onto one of three row
 * kinds.
 */
package com.brivivel.android.app.model.ads;

import com.brivivel.android.app.model.Hidden;
import com.brivivel.android.app.model.config.Image;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.List;

/**
 * A sponsored timeline row. type: ads.banner, ads.session, ads.gallery, ads.ecommerce,
 * ads.document or ads.app; shown only while publish is "now". targetId names a sponsor or an
 * exhibitor, resolved on the device into entities.target; a session ad's attrs.sessionId likewise
 * into attrs.session. Two ads are equal when their ids are.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Advertisement implements TimeLineItem {
    public String id;
    public String type;
    public String targetId;
    public String publish;
    public Hidden hidden;
    public Date timestamp;
    public AdAttrs attrs;
    @JsonIgnore
    public Entities entities = new Entities();

    public static class Entities {
        public AdsTarget target;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AdAttrs {
        public String caption;
        public String button;
        public String url;
        public String googlePlay;
        public String sessionId;
        public Image image;
        public List<Image> images;
        @JsonIgnore
        public Session session;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Date getTimeStamp() {
        return timestamp;
    }

    @Override
    public EntryType getEntryType() {
        // Only gallery and session ads get their own row kinds; banner, ecommerce, document, app,
        // an unknown type and null all give SPONSOR_ADS_SIMPLE.
        if ("ads.gallery".equals(type)) {
            return EntryType.SPONSOR_ADS_GALLERY;
        } else if ("ads.session".equals(type)) {
            return EntryType.SPONSOR_ADS_SESSION;
        }
        return EntryType.SPONSOR_ADS_SIMPLE;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash use only id, so an ad parsed again with the same id counts as the same
        // ad in sets and maps.
        return o instanceof Advertisement && id != null && id.equals(((Advertisement) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
