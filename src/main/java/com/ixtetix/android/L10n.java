/*
 * Resolves user-visible text for the app from JSON assets: English and Russian tables are loaded
 * first, then the best translation table for the chosen or device language, with English as the
 * last fallback. load must run before any other call, because it sets the shared context, tables
 * and locale that every lookup and reader here relies on. Callers pass either an English key or a
 * Russian UI string; canonical turns either into an English key before t, f or count look it up.
 * Formatting helpers rewrite printf-style templates into Java format syntax and pick plural forms
 * from ICU rules or a built-in Russian rule.
 */
package com.ixtetix.android;

import android.content.Context;
import android.icu.text.PluralRules;
import android.os.LocaleList;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class L10n {
    /**
     * The context is the application context stored by load; translations holds the table for the
     * resolved language, merged from its base file and any overlays.
     */
    static Context context; static JSONObject translations = new JSONObject();
    /**
     * Maps each Russian translation back to its English key, so Russian text passed as a key still
     * finds the right entry in the active language.
     */
    static final HashMap<String, String> reverse = new HashMap<>();
    // Russian UI strings mapped to their canonical English keys.
    static final HashMap<String, String> aliases = new HashMap<>();
    static {
        aliases.put("Введите PIN", "Enter passcode");
        aliases.put("Четырёхзначный PIN", "Enter passcode");
        aliases.put("Защита", "App passwords");
        aliases.put("Защитите приложение", "App passwords");
        aliases.put("Изменить PIN", "Change passwords");
        aliases.put("Неверный PIN", "Incorrect password.");
        aliases.put("Новый обычный PIN", "Normal password");
        aliases.put("Новый экстренный PIN", "Emergency password");
        aliases.put("Повторите обычный PIN", "Repeat normal password");
        aliases.put("Повторите экстренный PIN", "Repeat emergency password");
        aliases.put("Текущий обычный PIN", "Current password");
        aliases.put("Подтвердите обычный PIN", "Current password");
        aliases.put("Подтвердить", "Continue");
        aliases.put("Назад", "Back");
        aliases.put("Не удалось выполнить действие", "Unable to complete the operation. Try again.");
        aliases.put("Удалять чаты при потере сети?", "Enable offline deletion?");
        aliases.put("Приглашение Independent", "Independent one-time invitation QR code");
        aliases.put("Наведите камеру на QR-код приглашения Independent", "Point the camera at an Independent invitation QR code");
        aliases.put("Не удалось создать QR-код", "QR code unavailable. Use the Share menu to send the link.");
        aliases.put("Камера недоступна. Проверьте разрешение и попробуйте снова.", "Camera unavailable. You can paste the link manually.");
        aliases.put("Для сканирования нужно разрешение камеры", "Allow camera access in device settings or paste the link manually.");
        aliases.put("Это не QR-код приглашения Independent", "Invalid invitation link.");
        aliases.put("Отправить", "Send message"); aliases.put("Обновить", "Check again"); aliases.put("Оформление", "Appearance"); aliases.put("Личные разговоры", "Chats");
        aliases.put("Создать приглашение", "Create one-time invitation"); aliases.put("Новое приглашение", "Create one-time invitation"); aliases.put("Войти по ссылке", "I have an invitation");
        aliases.put("Сохранить внешнюю копию", "Save to Files"); aliases.put("Удалить сообщение у обоих?", "Delete this message for both participants?"); aliases.put("Удалять после просмотра", "Delete after");
        aliases.put("Внешние сохранённые копии останутся.", "Saved copies outside Independent will remain.");
        aliases.put("Внешние копии останутся.", "Saved copies outside Independent will remain."); aliases.put("Напишите первое сообщение", "Your conversation starts here");
        aliases.put("Ждём запроса…", "Waiting for the other person to request access…");
        aliases.put("Ваше подтверждение отправлено. Ждём собеседника…", "Your code is confirmed. Waiting for the other person.");
        aliases.put("Сверьте код с собеседником", "Compare the code"); aliases.put("Коды совпадают · подтвердить", "Codes match — confirm");
        aliases.put("Неверная ссылка приглашения", "Invalid invitation link."); aliases.put("Приглашение истекло или уже использовано", "This invitation has expired or has already been used.");
        aliases.put("Отменяю…", "Cancelling…"); aliases.put("Сохраняю таймер…", "Saving…"); aliases.put("Аудиозвонок", "Voice call"); aliases.put("‹ К контактам", "Contacts"); aliases.put("‹ Чаты", "Back to chats");
        aliases.put("Максимальный размер файла 20 МБ", "The maximum file size is 20 MB.");
        aliases.put("Файл слишком большой", "The file is too large. The limit is 20 MB.");
        aliases.put("Неверное время сервера", "The received timestamp is invalid.");
        aliases.put("Проверка целостности файла не пройдена", "File integrity verification failed.");
        aliases.put("Срок файла истёк", "This file has expired.");
        aliases.put("Неизвестный формат изображения", "The photo format could not be recognized.");
        aliases.put("Некорректная аудиозапись", "The voice message is invalid.");
        aliases.put("Не удалось открыть файл", "Unable to read the file."); aliases.put("Геопозиция", "Shared location");
        aliases.put("Начать запись", "Record"); aliases.put("Остановить", "Stop recording");
        aliases.put("Файл сохранён", "File saved to the selected folder."); aliases.put("Некорректная геопозиция", "The shared location is invalid."); aliases.put("Для записи нужен доступ к микрофону", "Allow microphone access in device settings to record a voice message."); aliases.put("Для звонка нужен доступ к микрофону", "Allow microphone access in device settings to make calls."); aliases.put("Принять", "Answer"); aliases.put("Подготавливаю прямое соединение…", "Connecting…"); aliases.put("Прямой звонок", "Direct encrypted call"); aliases.put("Соединение установлено", "Connected"); aliases.put("Соединение потеряно", "Disconnected. Retrying…");
        aliases.put("Не удалось установить звонок", "Could not connect the call. Try again."); aliases.put("Заявки", "Requests to join"); aliases.put("Участники и настройки", "Participants");
        aliases.put("Пригласить", "Add participant"); aliases.put("Новая группа", "Create group"); aliases.put("Код совпадает", "Codes match — confirm"); aliases.put("Код совпадает · принять", "Codes match — allow"); aliases.put("Удалить участника?", "Remove this participant?");
        aliases.put("Нет новых заявок", "No results"); aliases.put("Таймер сообщений", "Timed deletion"); aliases.put("Ссылка приглашения", "Single-use link");
        aliases.put("‹ Назад", "Close"); aliases.put("Закладки", "Saved posts"); aliases.put("Предыдущие публикации", "Earlier posts"); aliases.put("Создать публичный канал", "Create channel");
        aliases.put("Название", "Channel name"); aliases.put("Описание", "Short description"); aliases.put("Сайт канала", "Website"); aliases.put("Текст", "Publication text"); aliases.put("Все публикации", "All"); aliases.put("Закреплено", "Pinned post"); aliases.put("Повторить отправку", "Retry"); aliases.put("Не удалось проверить канал", "The channel could not be verified."); aliases.put("Автоматически", "Device language");
    }
    /**
     * selected is the raw preference ("auto" or a language tag); resolved and locale describe the
     * table that load actually chose, and both drive plural and number formatting.
     */
    static String selected = "auto"; static JSONObject english = new JSONObject(); static JSONObject plurals = new JSONObject();
    static String resolved = "en"; static Locale locale = Locale.ENGLISH;
    /**
     * Rebuilds every shared table from scratch, so calling it again after a language change leaves
     * no entries from the previous language behind.
     */
    static void load(Context context, String preference) {
        L10n.context = context.getApplicationContext();
        selected = preference == null ? "auto" : preference; translations = new JSONObject(); english = new JSONObject(); plurals = new JSONObject(); reverse.clear();
        try {
            // If en or ru cannot be read, the outer catch falls back to English, and english stays
            // whatever was loaded up to that point.
            english = read("en");
            mergeOptional(english, "l10n_android/en.json");
            mergeOptional(english, "l10n_extra/en.json");
            JSONObject ru = read("ru");
            mergeOptional(ru, "l10n_android/ru.json");
            mergeOptional(ru, "l10n_extra/ru.json");
            ArrayList<String> keys = new ArrayList<>();
            var ruKeys = ru.keys();
            while (ruKeys.hasNext()) keys.add(ruKeys.next());
            // Sorting makes putIfAbsent deterministic: when two English keys share one Russian
            // text, the alphabetically first key wins the reverse entry.
            Collections.sort(keys);
            for (String key : keys) reverse.putIfAbsent(ru.getString(key), key);
            // Candidates are tried in order and the first whose base file opens wins; a missing
            // base file throws, so the loop moves on to the next tag.
            for (String tag : preferredCandidates(context, selected)) {
                try {
                    translations = read(tag);
                    mergeOptional(translations, "l10n_android/" + tag + ".json");
                    mergeOptional(translations, "l10n_extra/" + tag + ".json");
                    resolved = tag; locale = Locale.forLanguageTag(tag);
                    // A plural file is optional; without one, count uses the single template from
                    // translations.
                    try { plurals = readAsset("l10n_plurals/" + tag + ".json"); }
                    catch (Exception ignored) { plurals = new JSONObject(); }
                    return;
                } catch (Exception ignored) {}
            }
            translations = english; resolved = "en"; locale = Locale.ENGLISH;
        } catch (Exception fallback) { translations = english; resolved = "en"; locale = Locale.ENGLISH; }
    }
    /**
     * Expands the explicit preference, or every device locale in order, into asset tags to try,
     * ending with en.
     */
    static String[] preferredCandidates(Context context, String selected) {
        if (!"auto".equals(selected)) return candidates(selected);
        LocaleList locales = context.getResources().getConfiguration().getLocales();
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (int index = 0; index < locales.size(); index++)
            for (String tag : candidates(locales.get(index).toLanguageTag()))
                if (!tag.equals("en") || locales.get(index).getLanguage().equals("en")) result.add(tag);
        result.add("en"); return result.toArray(new String[0]);
    }
    /**
     * Builds fallbacks from most to least specific, deduplicated in order. For zh-TW this gives
     * zh-TW, zh-Hant, zh, en; for no-NO it gives no-NO, nb, no, en; null is treated as en.
     */
    static String[] candidates(String tag) {
        Locale locale = Locale.forLanguageTag(tag == null ? "en" : tag); LinkedHashSet<String> result = new LinkedHashSet<>();
        result.add(locale.toLanguageTag());
        if (!locale.getScript().isEmpty()) result.add(locale.getLanguage() + "-" + locale.getScript());
        // A Chinese tag without a script gets the traditional script for Taiwan, Hong Kong and
        // Macau regions and the simplified script otherwise.
        if (locale.getScript().isEmpty() && locale.getLanguage().equals("zh"))
            result.add(Arrays.asList("TW", "HK", "MO").contains(locale.getCountry()) ? "zh-Hant" : "zh-Hans");
        if (locale.getLanguage().equals("no")) result.add("nb");
        result.add(locale.getLanguage()); result.add("en"); return result.toArray(new String[0]);
    }
    static JSONObject read(String code) throws Exception { return readAsset("l10n/" + code + ".json"); }
    /**
     * Copies every key from an overlay file over the base, so overlays win on duplicates; a
     * missing or malformed overlay is skipped silently.
     */
    static void mergeOptional(JSONObject base, String path) { try { JSONObject extra = readAsset(path); var keys = extra.keys(); while (keys.hasNext()) { String key = keys.next(); base.put(key, extra.get(key)); } } catch (Exception ignored) {} }
    /**
     * Reads the whole asset into memory in 8 KB chunks and parses it as UTF-8 JSON; throws if the
     * asset is absent or not a JSON object.
     */
    static JSONObject readAsset(String path) throws Exception { try (InputStream input = context.getAssets().open(path); ByteArrayOutputStream output = new ByteArrayOutputStream()) { byte[] buffer = new byte[8192]; int count; while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count); return new JSONObject(output.toString("UTF-8")); } }
    /**
     * Russian UI aliases take priority over the reverse map, and any unknown string is returned
     * unchanged so it can still serve as its own key.
     */
    static String canonical(String key) { return aliases.getOrDefault(key, reverse.getOrDefault(key, key)); }
    /**
     * Looks up the active table, then English, then returns the canonical key itself, so a missing
     * translation shows English text rather than nothing.
     */
    static String t(String key) { if (key == null) return ""; String translationKey = canonical(key); return translations.optString(translationKey, english.optString(translationKey, translationKey)); }
    /**
     * Lists selectable languages: "auto" first, then each base asset name without its .json
     * suffix, sorted alphabetically.
     */
    static String[] languages() {
        try {
            var names = context.getAssets().list("l10n");
            ArrayList<String> result = new ArrayList<>(); result.add("auto");
            for (String name : names)
                if (name.endsWith(".json")) result.add(name.substring(0, name.length() - 5));
            Collections.sort(result.subList(1, result.size())); return result.toArray(new String[0]);
        } catch (Exception ignored) { return new String[] { "auto", "en", "ru" }; }
    }
    /**
     * Each language is named in its own language, for example "ru" gives "русский"; "auto" uses
     * the translated "Device language" label.
     */
    static String name(String code) { return code.equals("auto") ? t("Device language") : Locale.forLanguageTag(code).getDisplayName(Locale.forLanguageTag(code)); }
    // Converts printf-style templates (%@, %lld, %i, %u) into java.util.Formatter syntax.
    static String javaFormat(String template) {
        // Groups are: 1 explicit argument index, 2 flags, 3 width, 4 precision, then an optional
        // ll, l or z length modifier that is discarded, and 5 the conversion.
        Matcher matcher = Pattern.compile("%(?:(\\d+)\\$)?([-+0 #]*)(\\d*)(\\.\\d+)?(?:ll|l|z)?([@diuoxXfFeEgGs%])").matcher(template);
        StringBuffer result = new StringBuffer(); int cursor = 0;
        while (matcher.find()) {
            // Any % left between two recognised specifiers is a conversion the pattern does not
            // support, so the whole template is rejected instead of reaching String.format.
            if (template.substring(cursor, matcher.start()).contains("%")) throw new IllegalArgumentException("Unsupported format");
            String conversion = matcher.group(5); String replacement;
            if (conversion.equals("%")) replacement = "%%";
            else { if (conversion.equals("@")) conversion = "s"; if (conversion.equals("i") || conversion.equals("u")) conversion = "d"; replacement = Matcher.quoteReplacement("%" + (matcher.group(1) == null ? "" : matcher.group(1) + "$") + matcher.group(2) + matcher.group(3) + (matcher.group(4) == null ? "" : matcher.group(4)) + conversion); }
            matcher.appendReplacement(result, replacement); cursor = matcher.end();
        }
        // The same stray-% check applies to the text after the last match.
        if (template.substring(cursor).contains("%")) throw new IllegalArgumentException("Unsupported format");
        matcher.appendTail(result); return result.toString();
    }
    /**
     * Tries the translated template in the resolved locale, then the English template in English,
     * and as a last resort returns the unformatted translated text, so a bad translation never
     * throws to the caller.
     */
    static String f(String key, Object... arguments) { key = canonical(key); try { return String.format(locale, javaFormat(t(key)), arguments); } catch (IllegalArgumentException ignored) { try { return String.format(Locale.ENGLISH, javaFormat(english.optString(key, key)), arguments); } catch (IllegalArgumentException nested) { return t(key); } } }
    /**
     * Uses ICU plural rules for the resolved locale; if they fail, a hand-written Russian rule
     * applies for ru and a simple one-versus-other split for every other language.
     */
    static String pluralCategory(long quantity) { try { String category = PluralRules.forLocale(locale).select(quantity); if (category != null) return category; } catch (RuntimeException ignored) {} if (resolved.equals("ru")) return russianCategory(quantity); return quantity == 1 ? "one" : "other"; }
    /**
     * Russian rule: 1, 21, 101 give one; 2 to 4, 22 to 24 give few; 11 to 14, 5 to 20 and 0 give
     * many.
     */
    static String russianCategory(long quantity) {
        long value = Math.abs(quantity), remainder = value % 10, tensRemainder = value % 100;
        if (remainder == 1 && tensRemainder != 11) return "one";
        if (remainder >= 2 && remainder <= 4 && !(tensRemainder >= 12 && tensRemainder <= 14)) return "few";
        return "many";
    }
    /**
     * Falls back from the requested category to "other", then to the given key text, which count
     * passes as the translated template.
     */
    static String pluralTemplate(JSONObject forms, String category, String key) { return forms != null ? forms.optString(category, forms.optString("other", key)) : key; }
    /**
     * Plural files map a canonical key to an object of category templates, for example "%lld
     * views" to one, few, many and other forms.
     */
    static String count(String key, long quantity) {
        if (quantity < 0) throw new IllegalArgumentException("Negative count"); key = canonical(key);
        String template = pluralTemplate(plurals.optJSONObject(key), pluralCategory(quantity), t(key));
        // If the chosen plural form cannot be formatted, f retries with the plain translated or
        // English template.
        try { return String.format(locale, javaFormat(template), quantity); } catch (IllegalArgumentException ignored) { return f(key, quantity); }
    }
    /**
     * Groups digits by the resolved locale, for example 12345 becomes "12,345" in English.
     */
    static String number(long value) { return NumberFormat.getIntegerInstance(locale).format(value); }
    /**
     * Negative input is clamped to 0; minutes are not wrapped into hours, so 125 gives "2:05" and
     * 3725 gives "62:05".
     */
    static String duration(long seconds) { return String.format(locale, "%d:%02d", Math.max(0, seconds) / 60, Math.max(0, seconds) % 60); }
    /**
     * Only exactly 30000 ms has its own label; other values are truncated to whole minutes, so
     * 90000 shows as 1 min.
     */
    static String timerLabel(long milliseconds) { return milliseconds == 30_000 ? t("30 seconds") : f("%lld min", milliseconds / 60_000); }
    static String subscribers(long count) { if (count < 0) throw new IllegalArgumentException("Negative count"); return t("Subscribers") + ": " + number(count); }
    /**
     * Each of the two keys can carry its own plural forms in the plural file.
     */
    static String views(long count, boolean approximate) { return count(approximate ? "Approximately %lld views" : "%lld views", count); }
    /**
     * Both "pending" and "waiting" map to the pending label, and any unrecognised status gets the
     * generic unknown-status text.
     */
    static String groupRequestStatus(String status) { return t(switch (status) { case "pending", "waiting" -> "Request pending"; case "approved" -> "Request approved"; case "rejected" -> "Request rejected"; case "cancelled" -> "Request cancelled"; case "expired" -> "Invitation expired"; default -> "Unknown request status"; }); }
}
