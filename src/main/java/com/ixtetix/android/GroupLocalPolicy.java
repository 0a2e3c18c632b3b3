package com.ixtetix.android;

import org.json.JSONObject;

final class GroupLocalPolicy {
  static String name(JSONObject group) throws Exception {
    String local = group.optString("localName", "");
    // Falls back to the directory name when no local name is set.
    return local.isEmpty() ? group.getJSONObject("directory").getString("name") : local;
  }

  static void rename(JSONObject group, String value) throws Exception {
    String name = value.trim();
    // Counts code points, so a character outside the basic plane counts once; 1 to 100 after
    // trimming.
    if (name.isEmpty() || name.codePointCount(0, name.length()) > 100) {
      throw new IllegalArgumentException("Укажите имя до 100 символов");
    }
    group.put("localName", name);
  }
}
