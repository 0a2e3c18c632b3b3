/*
 * Provides text formatting for message previews, countdowns, durations and sizes, plus a cache
 * bounded by entry count, total byte size and per-entry deadline. Every value leaving the cache,
 * by eviction, expiry, replacement or clear, is passed to the dispose callback exactly once.
 */
package com.ixtetix.android;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Message presentation helpers and an expiring LRU cache. */
final class MessagePresentationState {
    /**
     * Cache methods are unsynchronized, so callers must keep access on one thread.
     */
    static final class Cache<T> {
        static final class Entry<T> { final T value; final int bytes; final long deadline;
            Entry(T v,int b,long d){value=v;bytes=b;deadline=d;} }
        /**
         * Access order means that get() moves an entry to the end, so the first key is always the
         * least recently used.
         */
        final LinkedHashMap<String,Entry<T>> values=new LinkedHashMap<>(16,.75f,true);
        final int maximumBytes, maximumEntries;
        final Consumer<T> dispose;
        /**
         * Running total of the byte sizes of the stored entries, kept in step by put and remove.
         */
        int bytes;
        Cache(int maximumBytes,int maximumEntries,Consumer<T> dispose){this.maximumBytes=maximumBytes;this.maximumEntries=maximumEntries;this.dispose=dispose;}
        /**
         * An entry stops being returned as soon as now reaches its deadline. It is removed and
         * disposed on that read.
         */
        T get(String key,long now){ Entry<T>e=values.get(key); if(e==null)return null; if(e.deadline<=now){remove(key);return null;} return e.value; }
        /**
         * A value larger than the whole budget, or with a negative size, is disposed of
         * immediately and never stored. With a limit of 100, holding 60 and 30, putting 40 gives
         * 130, so the oldest entry (60) is evicted, leaving 70.
         */
        void put(String key,T value,int n,long deadline){ remove(key); if(n<0||n>maximumBytes){dispose.accept(value);return;}
            values.put(key,new Entry<>(value,n,deadline)); bytes+=n; while(bytes>maximumBytes||values.size()>maximumEntries)remove(values.keySet().iterator().next()); }
        void remove(String key){ Entry<T>e=values.remove(key); if(e!=null){bytes-=e.bytes;dispose.accept(e.value);} }
        /**
         * Iterating over a copy of the keys avoids ConcurrentModificationException while removing.
         */
        void prune(long now){ for(String k:new ArrayList<>(values.keySet())) if(values.get(k).deadline<=now)remove(k); }
        void clear(){ for(String k:new ArrayList<>(values.keySet()))remove(k); }
    }
    /**
     * Falls back from text to attachment to location. A voice note shows a fixed label and other
     * files show their filename. The result is capped at 120 code points.
     */
    static String summary(JSONObject m){ if(m==null)return L10n.t("Сообщение удалено"); String s=m.optString("text","").replace('\n',' ').trim(); if(s.isEmpty()){ JSONObject a=m.optJSONObject("attachment"); if(a!=null)s="voice".equals(a.optString("kind"))?L10n.t("Голосовое сообщение"):a.optString("filename",L10n.t("Файл")); else if(m.optJSONObject("location")!=null)s=L10n.t("Геопозиция"); } return truncate(s,120); }
    /**
     * Counting code points keeps surrogate pairs such as emoji intact when cutting.
     */
    static String truncate(String s,int max){ return s.codePointCount(0,s.length())>max ? s.substring(0,s.offsetByCodePoints(0,max))+"\u2026" : s; }
    /**
     * Shows a countdown only for read-triggered expiry after viewing, counting to whichever
     * deadline comes first. Word joiners keep "mm:ss" on one line. 95000 ms left gives "01:35".
     * Minutes are not capped, so an hour shows as "60:00". A missing expiresAt makes it return an
     * empty string.
     */
    static String countdown(JSONObject message,long now){ try{ if(message==null||!"afterRead".equals(message.optString("expiryMode"))||message.isNull("viewedAt")||!message.has("viewedAt")||message.isNull("readExpiresAt")||!message.has("readExpiresAt"))return""; long until=Math.min(message.getLong("expiresAt"),message.getLong("readExpiresAt")); if(until<=now||now<0)return""; long s=(until-now)/1000; return String.format(Locale.ROOT,"%02d\u2060:\u2060%02d",s/60,s%60); }catch(Exception e){return"";} }
    static String duration(long millis){ long s=Math.max(0,millis/1000); return String.format(Locale.ROOT,"%d:%02d",s/60,s%60); }
    /**
     * Uses binary units: 1536 gives "1.5 KB", and 1048576 switches to MB.
     */
    static String size(long bytes){ if(bytes<1024)return bytes+" B"; if(bytes<1048576)return String.format(Locale.ROOT,"%.1f KB",bytes/1024.); return String.format(Locale.ROOT,"%.1f MB",bytes/1048576.); }
}
