package me.drakeet.support.about;

/*
 * Stand-in for the about-page library (me.drakeet.support.about), which is not served: a person
 * in the list; tapping opens the url.
 */
public class Contributor {

    public final int avatarResId;
    public final String name;
    public final String desc;
    public final String url;

    public Contributor(int avatarResId, String name, String desc, String url) {
        this.avatarResId = avatarResId;
        this.name = name;
        this.desc = desc;
        this.url = url;
    }
}
