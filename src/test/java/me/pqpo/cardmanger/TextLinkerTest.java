/*
 * Checks the priority between two link calls that share posList and ssb: an e-mail pattern runs
 * first, and a later pattern's overlapping matches are skipped.
 */
package me.pqpo.cardmanger;

import android.support.v4.util.Pair;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import me.pqpo.cardmanger.util.TextLinker;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TextLinkerTest {

    @Test
    public void laterPatternSkipsRangesAnEarlierOneLinked() {
        String text = "x12@ab.cn 345";
        ArrayList<Pair<Integer, Integer>> posList = new ArrayList<>();
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        final List<String> clicked = new ArrayList<>();
        TextLinker.OnLinkClickListener listener = new TextLinker.OnLinkClickListener() {
            @Override
            public void onLinkClick(String linkText) {
                clicked.add(linkText);
            }
        };
        TextLinker.link(Pattern.compile("\\w+@\\w+\\.\\w+"), text, posList, ssb, listener);
        // "12" at (1,3) overlaps and is skipped. "b.cn 3" at (5,11) overlaps and is skipped,
        // consuming the 3. "45" at (11,13) is linked.
        TextLinker.link(Pattern.compile("\\d+|b\\.cn 3"), text, posList, ssb, listener);
        for (ClickableSpan span : ssb.getSpans(0, text.length(), ClickableSpan.class)) {
            // The span's onClick ignores the widget, so null is enough to fire the listener.
            span.onClick(null);
        }
        // Only two links exist: the e-mail and "45". The lone "3" is lost to the skipped
        // overlapping match.
        assertEquals(Arrays.asList("x12@ab.cn", "45"), clicked);
    }
}
