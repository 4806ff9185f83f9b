/*
 * link scans text with one pattern and puts a ClickableSpan on ssb for each match that overlaps no
 * range already in posList. Each linked range is then added to posList. Callers pass the same
 * posList and ssb to several calls, so patterns take effect in call order. Each span reports the
 * exact matched text to the listener.
 */
package me.pqpo.cardmanger.util;

import android.support.v4.util.Pair;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the matches of a pattern into clickable spans. A match that overlaps a range already in
 * posList is skipped, so the pattern applied first wins.
 */
public class TextLinker {

    public interface OnLinkClickListener {
        void onLinkClick(String linkText);
    }

    /**
     * Positions are taken from text and applied to ssb, so both must hold the same characters. The
     * listener must not be null, since a click calls it unchecked.
     */
    public static void link(Pattern pattern, String text, ArrayList<Pair<Integer, Integer>> posList,
                            SpannableStringBuilder ssb, final OnLinkClickListener listener) {
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            // A skipped match still consumes its characters, so find resumes after it and the
            // pattern cannot match a shorter piece of that stretch.
            if (overlaps(posList, start, end)) {
                continue;
            }
            // Captured now, so a click reports the matched text even if ssb is edited later.
            final String linkText = matcher.group();
            ssb.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    listener.onLinkClick(linkText);
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            posList.add(new Pair<>(start, end));
        }
    }

    private static boolean overlaps(ArrayList<Pair<Integer, Integer>> posList, int start, int end) {
        for (Pair<Integer, Integer> pos : posList) {
            // Ranges are half-open [first, second), so ranges that only touch do not overlap.
            // Example with (1,9) already stored: the match (9,10) is kept, while (8,10) is skipped
            // because 8 < 9 and 10 > 1.
            if (start < pos.second && end > pos.first) {
                return true;
            }
        }
        return false;
    }
}
