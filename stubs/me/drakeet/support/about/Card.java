package me.drakeet.support.about;

/*
 * Stand-in for the about-page library (me.drakeet.support.about), which is not served: a block of
 * text (may be HTML with links) in the list.
 */
public class Card {

    public final CharSequence content;

    public Card(CharSequence content) {
        this.content = content;
    }
}
