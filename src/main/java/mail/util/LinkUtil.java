/*
 * Finds regular-expression matches in text and attaches a URLSpan to each, so plain text such as
 * addresses or phone numbers becomes tappable. linkify walks the matches in order, lets an
 * optional MatchFilter veto each one, builds the link target through an optional MatchTransformer
 * plus the prefix rule in resolveLinkText, and adds a span unless the range already has one.
 * linkifyView runs the same steps on a TextView's text, and writes the text back and installs
 * LinkMovementMethod only when a match was linked. An optional AsyncTask lets a background caller
 * stop the scan between matches.
 */
package mail.util;

import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkUtil
{
    /**
     * Gets the whole text and the match bounds, end exclusive, and returns whether the match may
     * become a link.
     */
    public static interface MatchFilter {
        public boolean matches(CharSequence s, int start, int end);
    }
    /**
     * Gets the live matcher and the matched text and returns the string the link target is built
     * from, before the prefix rule runs.
     */
    public static interface MatchTransformer {
        String transform(Matcher m, String match);
    }
    /**
     * This filter rejects matches that directly follow an '@'.
     */
    public static final MatchFilter NO_AT_PREFIX = new MatchFilter() {
        @Override
        public final boolean matches(CharSequence s, int start, int end) {
            return (start == 0 || s.charAt(start - 1) != '@');
        }
    };
    
    /**
     * This filter rejects matches that have too few digits to be a phone number.
     */
    public static final MatchFilter HAS_FIVE_DIGITS = new MatchFilter() {
        @Override
        public final boolean matches(CharSequence s, int start, int end) {
            // Non-digits are ignored and the loop returns on the fifth digit, so "555-12" passes
            // while "12-34" has only four digits and fails.
            int numDigits = 0;
            int minDigits = 5;
            for (int i = start; i < end; i++) {
                if (Character.isDigit(s.charAt(i))) {
                    if (++numDigits >= minDigits) {
                        return true;
                    }
                }
            }
            return false;
        }
    };
    
    public static final MatchTransformer DIGITS_ONLY_PLUS = new MatchTransformer() {
        @Override
        public final String transform(Matcher m, String match) {
            // Patterns.digitsAndPlusOnly keeps only the digits and '+' of the current match, so
            // "+1 (555) 010" becomes "+1555010".
            return Patterns.digitsAndPlusOnly(m);
        }
    };
    
    /**
     * Leaves an existing LinkMovementMethod alone, and installs one only when the view allows
     * clickable links.
     */
    private static final void enableLinkMovement(TextView view) {
        MovementMethod movement = view.getMovementMethod();
        if (movement == null || !(movement instanceof LinkMovementMethod)) {
            if (view.getLinksClickable()) {
                view.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }
    
    public static final void linkifyView(TextView view, Pattern pattern, String prefix, MatchFilter filter,
                                         MatchTransformer transform, AsyncTask<?, ?, ?> canceller) {
        // The text is set back only when linkify reports a link, so views without matches, or
        // whose scan was cancelled, keep their text as it was.
        SpannableString newContent = SpannableString.valueOf(view.getText());
        if (linkify(newContent, pattern, prefix, filter, transform, canceller)) {
            view.setText(newContent);
            enableLinkMovement(view);
        }
    }
    
    public static final boolean linkify(Spannable content, Pattern pattern, String prefix,
                                        MatchFilter filter, MatchTransformer transform,
                                        AsyncTask<?, ?, ?> canceller) {
        // Becomes true once any match passes the filter, even if addUrlSpan then skips it because
        // the range is already linked.
        boolean result = false;
        if (prefix == null) {
            prefix = "";
        } else {
            prefix = prefix.toLowerCase();
        }
        Matcher matcher = pattern.matcher(content);
        while (matcher.find()) {
            // Checked before each match; a cancel returns false even if spans were already added
            // to content.
            if (canceller != null && canceller.isCancelled()) {
                return false;
            }
            int start = matcher.start();
            int end = matcher.end();
            boolean isOK = true;
            if (filter != null) {
                isOK = filter.matches(content, start, end);
            }
            if (isOK) {
                String group = matcher.group(0);
                // A single prefix is wrapped in an array, which resolveLinkText uses as the
                // default when none matches.
                String url = resolveLinkText(group, new String[] { prefix }, matcher, transform);
                addUrlSpan(url, start, end, content);
                result = true;
            }
        }
        return result;
    }
    
    private static final void addUrlSpan(String url, int start, int end, Spannable content) {
        // Any URLSpan already overlapping the range counts as linked, so earlier spans win over
        // later patterns.
        URLSpan[] spans = content.getSpans(start, end, URLSpan.class);
        // check if already linkified
        if (spans == null || spans.length == 0) {
            // With SPAN_EXCLUSIVE_EXCLUSIVE, text typed at either edge of the link does not extend
            // it.
            content.setSpan(new URLSpan(url), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
    
    private static final String resolveLinkText(String text, String[] prefixes, Matcher matcher,
                                                MatchTransformer transform) {
        if (transform != null) {
            // The transform runs first, so the prefix check applies to the transformed text.
            text = transform.transform(matcher, text);
        }
        boolean hasPrefix = false;
        for (String validPrefix : prefixes) {
            if (text.regionMatches(true, 0, validPrefix, 0, validPrefix.length())) {
                hasPrefix = true;
                
                // Make sure we have the exact prefix (can be different in case)
                if (!text.regionMatches(false, 0, validPrefix, 0, validPrefix.length())) {
                    text = validPrefix + text.substring(validPrefix.length());
                }
                
                // If we got a match, we're done here
                break;
            }
        }
        
        // Did we have a prefix at all?
        if (!hasPrefix && prefixes.length > 0) {
            text = prefixes[0] + text;
        }
        return text;
    }
}
