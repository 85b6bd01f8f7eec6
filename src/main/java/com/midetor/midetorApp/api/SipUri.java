package com.midetor.midetorApp.api;

import android.net.Uri;
import android.text.TextUtils;

/** Parsing and building of SIP addresses such as {@code "Name" <sip:user@host:port;transport=udp>}. */
public final class SipUri {

    private SipUri() {
    }

    /** The parts of a SIP contact; empty strings for absent parts. */
    public static class ParsedSipContactInfos {
        public String displayName = "";
        public String scheme = "sip";
        public String userName = "";
        public String domain = "";
    }

    public static ParsedSipContactInfos parseSipContact(String sipUri) {
        ParsedSipContactInfos parsed = new ParsedSipContactInfos();
        if (TextUtils.isEmpty(sipUri)) {
            return parsed;
        }
        String uri = sipUri.trim();
        int lt = uri.indexOf('<');
        if (lt >= 0) {
            parsed.displayName = uri.substring(0, lt).trim().replace("\"", "");
            int gt = uri.indexOf('>', lt);
            uri = gt > lt ? uri.substring(lt + 1, gt) : uri.substring(lt + 1);
        }
        int colon = uri.indexOf(':');
        if (colon > 0) {
            parsed.scheme = uri.substring(0, colon);
            uri = uri.substring(colon + 1);
        }
        int semi = uri.indexOf(';');
        if (semi >= 0) {
            uri = uri.substring(0, semi);
        }
        int at = uri.lastIndexOf('@');
        if (at >= 0) {
            parsed.userName = Uri.decode(uri.substring(0, at));
            parsed.domain = uri.substring(at + 1);
        } else {
            parsed.domain = uri;
        }
        return parsed;
    }

    /** The display name when the contact has one, else the user part (or the domain). */
    public static String getDisplayedSimpleContact(String uri) {
        ParsedSipContactInfos parsed = parseSipContact(uri);
        if (!TextUtils.isEmpty(parsed.displayName)) {
            return parsed.displayName;
        }
        return TextUtils.isEmpty(parsed.userName) ? parsed.domain : parsed.userName;
    }

    /** Escapes a user part for a SIP URI (RFC 3261 user characters stay as they are). */
    public static String encodeUser(String user) {
        return Uri.encode(user, "&=+$,;?/");
    }
}
