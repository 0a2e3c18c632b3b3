/*
 * Builds the conversation list from an inventory of rooms and groups, reading each entry's summary
 * through a callback. Entries are matched against an accent-insensitive, case-insensitive search
 * pattern and an optional filter, then ordered for display.
 */
package com.ixtetix.android;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class ConversationRows {
    interface Summaries {
        JSONObject get(String id, boolean group) throws Exception;
    }
    static final class Row {
        final String id;
        final String name;
        final boolean group;
        final String preview;
        final long latest;
        final int unread;
        final boolean cached;
        Row(String id, String name, boolean group, JSONObject summary) {
            this.id = id;
            this.name = name;
            this.group = group;
            this.preview = summary.optString("preview", "");
            this.latest = summary.optLong("latest", 0);
            this.unread = summary.optInt("unread", 0);
            this.cached = summary.optBoolean("cached", false);
        }
    }
    /**
     * NFD decomposition followed by removal of combining marks strips accents, so " Café" becomes
     * "cafe". An empty pattern becomes "", which every name contains.
     */
    static String search(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT).trim();
    }
    /**
     * Rooms are read before groups. Under the filter "groups", rooms are skipped, and under
     * "unread", only rows whose summary is cached and has a nonzero unread count are kept.
     */
    static List<Row> build(JSONObject inventory, Summaries summaries, String pattern, String unreadFilter) throws Exception {
        List<Row> rows = new ArrayList<>();
        String query = search(pattern);
        for (boolean group : new boolean[]{false, true}) {
            if ("groups".equals(unreadFilter) && !group) continue;
            JSONArray array = inventory.optJSONArray(group ? "groups" : "rooms");
            if (array == null) continue;
            for (int i = 0; i < array.length(); i++) {
                JSONObject value = array.getJSONObject(i);
                String id = value.getString("id");
                String name = group ? GroupLocalPolicy.name(value) : value.optString("name", "");
                if (!search(name).contains(query)) continue;
                JSONObject summary = summaries.get(id, group);
                // A missing summary becomes an empty object, so the Row fields take their
                // defaults: an empty preview, 0 for latest and unread, and not cached.
                if (summary == null) summary = new JSONObject();
                Row row = new Row(id, name, group, summary);
                if ("unread".equals(unreadFilter) && (!row.cached || row.unread == 0)) continue;
                rows.add(row);
            }
        }
        // Newest first, then by name, then by id.
        rows.sort((left, right) -> {
            int byTime = Long.compare(right.latest, left.latest);
            if (byTime != 0) return byTime;
            // Ties on time are broken by case-insensitive name, then by id, so rows with equal
            // timestamps, such as a latest of 0, keep a stable order.
            int byName = left.name.compareToIgnoreCase(right.name);
            if (byName != 0) return byName;
            return left.id.compareTo(right.id);
        });
        return rows;
    }
}
