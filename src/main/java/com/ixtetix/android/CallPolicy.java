package com.ixtetix.android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.bouncycastle.util.IPAddress;

final class CallPolicy {
    static final String STUN = "stun:stun.calls.example:3478";
    static void require(boolean condition) throws Exception {
        if (!condition) throw new SecurityException("Недопустимое описание прямого звонка");
    }
    static void stun(List<String> urls) throws Exception {
        require(urls.equals(Collections.singletonList(STUN)) ||
                urls.equals(Collections.singletonList("stun:relay.calls.example:3478")));
    }
    static boolean mid(String value) { return value != null && value.matches("[a-zA-Z0-9_-]{1,32}"); }
    static boolean address(String value, boolean remote) {
        if (remote && value.equals("redacted-ip.invalid")) return true;
        if (value.length() > 253) return false;
        if (IPAddress.isValid(value)) return true;
        if (!value.endsWith(".local")) return false;
        for (String label : value.split("\\.", -1))
            if (!label.matches("[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?")) return false;
        return true;
    }
    static long number(String value, long max) throws Exception {
        require(value.matches("[0-9]+"));
        long result = Long.parseLong(value); require(result <= max); return result;
    }
    static void candidate(String value, boolean offer) throws Exception {
        require(!value.isEmpty() && Crypto.utf(value).length <= 4096 && !value.contains("\r") && !value.contains("\n") &&
                !value.contains("\u0000") && value.startsWith("candidate:"));
        String[] p = value.split("[ \t]+");
        require(p.length >= 8 && 0 == (p.length & 1) && p[0].length() > 10 && p[1].equals("1") &&
                (p[2].equalsIgnoreCase("udp") || p[2].equalsIgnoreCase("tcp")) &&
                number(p[3], 4294967295L) > 0 && address(p[4], offer) && number(p[5], 65535) > 0 &&
                p[6].equals("typ") && Arrays.asList("host", "srflx", "prflx").contains(p[7]));
        HashSet<String> names = new HashSet<>();
        for (int i = 8; i < p.length; i += 2) {
            String name = p[i].toLowerCase(Locale.ROOT);
            require(!name.equals("typ") && names.add(name));
            if (name.equals("raddr")) require(address(p[i + 1], offer));
            if (name.equals("rport")) number(p[i + 1], 65535);
        }
    }
    static void candidate(String value, String sectionId, int index, boolean video,
                          List<String> answerSections) throws Exception {
        require(index >= 0 && index <= (video ? 1 : 0) && (sectionId == null || mid(sectionId)));
        if (answerSections != null)
            require(index < answerSections.size() && (sectionId == null || sectionId.equals(answerSections.get(index))));
        candidate(value, false);
    }
    static String one(List<String> lines, String prefix) throws Exception {
        String result = null;
        for (String line : lines) if (line.startsWith(prefix)) {
            require(result == null); result = line;
        }
        require(result != null);
        return result;
    }
    static List<String> sdp(String value, boolean video) throws Exception {
        require(!value.isEmpty() && Crypto.utf(value).length <= 32768 && !value.contains("\u0000"));
        ArrayList<String> lines = new ArrayList<>();
        for (String line : value.split("[\r\n]+")) if (!line.isEmpty()) lines.add(line);
        require(!lines.isEmpty() && lines.get(0).equals("v=0"));
        ArrayList<Integer> boundaries = new ArrayList<>(); int count = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            require(!line.startsWith(" ") && !line.startsWith("\t") &&
                    !line.startsWith("a=crypto:") && !line.startsWith("a=key-mgmt:"));
            if (line.startsWith("m=")) boundaries.add(i);
            if (line.startsWith("a=candidate:")) { candidate(line.substring(2), false); ++count; }
        }
        require(boundaries.size() == (video ? 2 : 1) && count <= 128);
        List<String> session = lines.subList(0, boundaries.get(0));
        for (String line : session) for (String banned : new String[]{"a=mid:", "a=fingerprint:", "a=setup:", "a=ice-ufrag:", "a=ice-pwd:", "a=candidate:"})
            require(!line.startsWith(banned));
        String group = one(session, "a=group:"); ArrayList<String> mids = new ArrayList<>();
        List<String> expected = null;
        for (int i = 0; i < boundaries.size(); i++) {
            int start = boundaries.get(i), end = i + 1 < boundaries.size() ? boundaries.get(i + 1) : lines.size();
            List<String> section = lines.subList(start, end);
            String[] first = section.get(0).split(" ");
            require(first.length >= 4 && first[0].equals(i == 0 ? "m=audio" : "m=video") &&
                    (number(first[1], 65535) > 0 || i > 0 && first[1].equals("0") && section.contains("a=bundle-only")) &&
                    first[2].equals("UDP/TLS/RTP/SAVPF"));
            int rtcp = 0;
            for (String line: section) { if (line.equals("a=rtcp-mux")) ++rtcp; require(!line.startsWith("a=group:")); }
            require(rtcp == 1);
            String mid = one(section, "a=mid:").substring(6); require(mid(mid) && !mids.contains(mid)); mids.add(mid);
            String fingerprint = one(section, "a=fingerprint:");
            require(fingerprint.matches("a=fingerprint:sha-256 [0-9a-fA-F]{2}(:[0-9a-fA-F]{2}){31}"));
            String setup = one(section, "a=setup:");
            require(Arrays.asList("a=setup:actpass", "a=setup:active", "a=setup:passive").contains(setup));
            String ufrag = one(section, "a=ice-ufrag:"), password = one(section, "a=ice-pwd:");
            require(ufrag.substring(12).matches("[A-Za-z0-9+/]{4,256}") &&
                    password.substring(10).matches("[A-Za-z0-9+/]{22,256}"));
            List<String> authentication = Arrays.asList(fingerprint, setup, ufrag, password);
            require(expected == null || expected.equals(authentication)); expected = authentication;
        }
        require(group.equals("a=group:BUNDLE " + String.join(" ", mids)));
        return mids;
    }
    static boolean hasVideo(String value) throws Exception {
        boolean video = false;
        for (String line : value.split("[\r\n]+")) {
            if (line.startsWith("m=video ")) video = true;
        }
        sdp(value, video);
        return video;
    }
}
