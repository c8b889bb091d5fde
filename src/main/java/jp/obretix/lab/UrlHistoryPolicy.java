/*
 * Decides whether a web address may be stored in the URL history, returning the form to store or
 * null to refuse it. Only https addresses with a host and no user info pass, and only if the path
 * has no sign-in style segment and no credential-like key appears in the query, the fragment or
 * the path parameters. Anything that fails to parse is refused.
 */
package jp.obretix.lab;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Locale;

final class UrlHistoryPolicy {
    private UrlHistoryPolicy() {}

    static String rememberable(String value) {
        // Null or over-long input is refused before any parsing.
        if (value == null || value.length() > 4096) return null;
        try {
            URI uri = new URI(value.trim());
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getRawUserInfo() != null) return null;
            String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
            // "/account/sign-in" and "/oauth2/cb" are refused, while "/signing" passes because the
            // word must end at "/", ";" or the end of the path.
            if (path.matches(".*(?:^|/)(?:login|logout|sign-?in|sign-?out|oauth2?|authorize|authentication|auth|callback)(?:[/;]|$).*")) return null;
            if (sensitive(uri.getRawQuery()) || sensitive(uri.getRawFragment())) return null;
            // Path parameters such as ";jsessionid=" are checked like query keys.
            for (String segment : uri.getRawPath().split("/"))
                if (segment.contains(";") && sensitive(segment.substring(segment.indexOf(';') + 1))) return null;
            // Non-ASCII characters are percent-encoded here, which can lengthen the string, so the
            // limit is checked again.
            String safe = uri.toASCIIString();
            return safe.length() <= 4096 ? safe : null;
        } catch (Exception invalid) {
            return null;
        }
    }

    private static boolean sensitive(String part) throws UnsupportedEncodingException {
        if (part == null) return false;
        for (String pair : part.split("[&;]")) {
            // Only the part before the first '=' is checked. It is decoded, lowercased and cut
            // down to letters and digits, so "Access_Token" becomes "accesstoken" and matches
            // "token".
            String key = URLDecoder.decode(pair.split("=", 2)[0], "UTF-8")
                    .toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
            // The short words must match the whole key, so "key" is refused but "keyword" is not.
            if (key.contains("token") || key.contains("password") || key.contains("secret")
                    || key.contains("signature") || key.contains("credential") || key.contains("session")
                    || key.contains("authorization") || key.equals("auth") || key.equals("code")
                    || key.equals("state") || key.equals("sig") || key.equals("key")
                    || key.equals("apikey") || key.equals("jwt")) return true;
        }
        return false;
    }
}
