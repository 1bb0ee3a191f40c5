/*
 * Sponsor list plus level definitions, built by Jackson. The constructor turns each sponsor's
 * level ids into a level name stored on the sponsor. The same sponsors list serves as both listed
 * and bookmarkable items.
 */
package com.brivivel.android.app.model.features.guide.list;

import com.brivivel.android.app.model.features.BookmarkableFeature;
import com.brivivel.android.app.model.features.HasItems;
import com.brivivel.android.app.model.features.HasPriority;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.items.Sponsor;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SponsorsFeature extends Feature implements HasItems<Sponsor>, BookmarkableFeature<Sponsor> {

    @JsonCreator
    public SponsorsFeature(@JsonProperty("sponsors") List<Sponsor> sponsors,
                           @JsonProperty("levels") List<Level> levels) {
        this.sponsors = sponsors;
        this.levels = levels;
        // Runs after both fields are assigned, since it reads levels and sponsors.
        setupSponsorLevels();
    }

    /**
     * Declared after the constructor yet final, so the constructor assigns it exactly once.
     */
    public final List<Sponsor> sponsors;

    public final List<Level> levels;

    @Override
    public List<Sponsor> getItems() {
        return sponsors;
    }

    @Override
    public List<Sponsor> getBookmarkableItems() {
        return sponsors;
    }

    private void setupSponsorLevels() {
        Map<String, Level> sponsorLevelsById;

        // Without levels no names are resolved and processedLevel keeps its prior value.
        if (levels != null) {
            sponsorLevelsById = new HashMap<>();
            for (Level l : levels) {
                // With duplicate level ids the last one in the list wins.
                sponsorLevelsById.put(l.id, l);
            }

            for (Sponsor s : sponsors) {
                if (s.level != null) {
                    // Every non-null id overwrites the name, so the last one wins: ids
                    // ["gold","silver"] give silver's name. Each referenced id must appear in
                    // levels.
                    for (String levelId : s.level) {
                        if (levelId != null) {
                            s.processedLevel = sponsorLevelsById.get(levelId).name;
                        }
                    }
                }
            }
        }
    }

    /**
     * A sponsor level whose priority map is exposed through HasPriority.
     */
    public static class Level implements HasPriority {
        public String name;
        public String id;
        public String type;
        public Map<String, Double> priority;

        @Override
        public Map<String, Double> getPriority() {
            return priority;
        }
    }
}
