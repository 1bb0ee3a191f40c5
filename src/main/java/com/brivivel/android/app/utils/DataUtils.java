/*
 * Sorts guide items into named groups for list screens with section headers. PriorityComparator
 * reads each item's "value" from its priority map. sortExhibitors either sorts exhibitors by
 * company name and groups them by first letter, or keeps one MANUAL group in priority order.
 * sortSponsors groups sponsors under the feature's levels. Both work on a copy of the input and
 * return a SortedData whose groups list and map keys share one order.
 */
package com.brivivel.android.app.utils;

import android.text.TextUtils;

import com.brivivel.android.app.model.features.HasPriority;
import com.brivivel.android.app.model.features.guide.list.ExhibitorsFeature;
import com.brivivel.android.app.model.features.guide.list.SponsorsFeature;
import com.brivivel.android.app.model.features.items.Exhibitor;
import com.brivivel.android.app.model.features.items.Sponsor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Orders and groups the guide's items for display.
 */
public final class DataUtils {

    /** The group name of items that keep one list in priority order. */
    public static final String MANUAL = "MANUAL";
    /** The group of sponsors without a level. */
    static final String OTHER = "Other";

    private DataUtils() {
    }

    /**
     * Lower priority "value" first; items without one come last, in their given order.
     */
    public static class PriorityComparator implements Comparator<HasPriority> {
        @Override
        public int compare(HasPriority lhs, HasPriority rhs) {
            // Double.compare returns 0 for ties, and Collections.sort is stable, so items with
            // equal or missing priority keep their input order; e.g. values 2, none, 1 sort to 1,
            // 2, none.
            return Double.compare(valueOf(lhs), valueOf(rhs));
        }

        private static double valueOf(HasPriority item) {
            Map<String, Double> priority = item.getPriority();
            Double value = priority == null ? null : priority.get("value");
            // Double.MAX_VALUE places items with no map, or no "value" entry, after every real
            // priority.
            return value == null ? Double.MAX_VALUE : value;
        }
    }

    /**
     * Items split into named groups; groups lists the names in display order.
     */
    public static class SortedData<T> {
        /**
         * A name is added here only when its group's first item arrives, so it never names an
         * empty group and always matches the map's insertion order.
         */
        public final List<String> groups = new ArrayList<>();
        public final Map<String, List<T>> data = new LinkedHashMap<>();

        /**
         * Items of a group keep the order in which they are added, and a name that comes again
         * later joins its existing list rather than starting a new group.
         */
        void add(String group, T item) {
            List<T> items = data.get(group);
            if (items == null) {
                items = new ArrayList<>();
                data.put(group, items);
                groups.add(group);
            }
            items.add(item);
        }
    }

    /**
     * Exhibitors of an "ALPHABETICAL" feature in groups by the company's first letter, "#" for
     * other signs; otherwise one {@link #MANUAL} group in priority order.
     */
    public static SortedData<Exhibitor> sortExhibitors(List<Exhibitor> exhibitors, ExhibitorsFeature feature) {
        // Sorting a copy leaves the caller's list in its own order.
        List<Exhibitor> sorted = new ArrayList<>(exhibitors);
        SortedData<Exhibitor> result = new SortedData<>();
        if ("ALPHABETICAL".equals(feature.sort)) {
            // companyOf turns null or blank company names into "", so they sort first.
            Collections.sort(sorted, (lhs, rhs) -> companyOf(lhs).compareToIgnoreCase(companyOf(rhs)));
            // TreeMap orders the letter keys, and "#" sorts before "A". The group of names
            // starting with a digit or sign, or empty, therefore comes first, and non-ASCII
            // letters such as "É" come after "Z".
            Map<String, List<Exhibitor>> byLetter = new TreeMap<>();
            for (Exhibitor exhibitor : sorted) {
                String company = companyOf(exhibitor);
                // Upper-casing puts "apple" and "Apple" in the same "A" group. For example, " 3M "
                // trims to "3M", and since '3' is no letter it goes to "#".
                char first = company.isEmpty() ? '#' : Character.toUpperCase(company.charAt(0));
                String letter = Character.isLetter(first) ? String.valueOf(first) : "#";
                if (!byLetter.containsKey(letter)) {
                    byLetter.put(letter, new ArrayList<>());
                }
                byLetter.get(letter).add(exhibitor);
            }
            // Each letter's list is already in name order from the sort above, so copying the
            // lists letter by letter keeps that order inside each group.
            for (Map.Entry<String, List<Exhibitor>> entry : byLetter.entrySet()) {
                for (Exhibitor exhibitor : entry.getValue()) {
                    result.add(entry.getKey(), exhibitor);
                }
            }
        } else {
            Collections.sort(sorted, new PriorityComparator());
            for (Exhibitor exhibitor : sorted) {
                result.add(MANUAL, exhibitor);
            }
        }
        return result;
    }

    private static String companyOf(Exhibitor exhibitor) {
        // Trimming matters because a leading space would otherwise be the first character and send
        // the name to "#".
        return exhibitor.company == null ? "" : exhibitor.company.trim();
    }

    /**
     * Sponsors in groups by level, the levels in priority order and the sponsors of a level in
     * theirs; sponsors without a level last, in "Other". Without any level: one {@link #MANUAL}
     * group in priority order.
     */
    public static SortedData<Sponsor> sortSponsors(List<Sponsor> sponsors, SponsorsFeature feature) {
        List<Sponsor> sorted = new ArrayList<>(sponsors);
        // Sorting the sponsors once here gives every level group, and "Other", its members in
        // priority order.
        Collections.sort(sorted, new PriorityComparator());
        SortedData<Sponsor> result = new SortedData<>();

        boolean anyLevel = false;
        for (Sponsor sponsor : sorted) {
            // One sponsor with a non-empty level is enough to switch to level groups.
            anyLevel |= !TextUtils.isEmpty(sponsor.processedLevel);
        }
        // When no sponsor has a level, or the feature has no levels, the result is a single MANUAL
        // group.
        if (!anyLevel || feature.levels == null) {
            for (Sponsor sponsor : sorted) {
                result.add(MANUAL, sponsor);
            }
            return result;
        }

        List<SponsorsFeature.Level> levels = new ArrayList<>(feature.levels);
        // Levels are sorted on their own priority to decide the group order. A level with no
        // sponsors adds no group, since SortedData creates a group only with its first item.
        Collections.sort(levels, new PriorityComparator());
        for (SponsorsFeature.Level level : levels) {
            for (Sponsor sponsor : sorted) {
                // A level name must equal processedLevel exactly, including case.
                if (level.name != null && level.name.equals(sponsor.processedLevel)) {
                    result.add(level.name, sponsor);
                }
            }
        }
        // Running after the level loop puts "Other" last in groups.
        for (Sponsor sponsor : sorted) {
            if (TextUtils.isEmpty(sponsor.processedLevel)) {
                result.add(OTHER, sponsor);
            }
        }
        return result;
    }
}
