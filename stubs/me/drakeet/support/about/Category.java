package me.drakeet.support.about;

/*
 * Stand-in for the about-page library (me.drakeet.support.about), which is not served: a section
 * title in the list.
 */
public class Category {

    public final String title;

    public Category(String title) {
        this.title = title;
    }
}
