/*
 * Three backlog priorities, each carrying a lowercase text form used by toString and by the JSON
 * priority field.
 */
package tenx.common.ring.common;

import java.util.ArrayList;
import java.util.List;

public enum BacklogItemPriority {

    HIGH("high"), MEDIUM("medium"), LOW("low");

    private String name;

    BacklogItemPriority(final String priority) {
        this.name = priority;
    }

    public String toString() {
        return name;
    }

    /**
     * Trims and uppercases before lookup, so " High " gives HIGH; unmatched text throws
     * IllegalArgumentException.
     */
    public static BacklogItemPriority getEnumFromString(final String priority) {

        return Enum.valueOf(BacklogItemPriority.class, priority.trim().toUpperCase());

    }

    /**
     * Lists the lowercase forms in declaration order: high, medium, low.
     */
    public static List<String> toListOfStrings() {
        List<String> priorites = new ArrayList<String>();
        for (BacklogItemPriority jp : BacklogItemPriority.values()) {
            priorites.add(jp.toString());
        }
        return priorites;
    }
}
