/*
 * Implementations here return a JSON field, which is null when the JSON omits it.
 */
package com.brivivel.android.app.model.features;

import java.util.Map;

/** Something ordered by priority (see DataUtils.PriorityComparator). */
public interface HasPriority {
    Map<String, Double> getPriority();
}
