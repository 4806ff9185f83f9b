package me.drakeet.support.about;

/*
 * Stand-in for the about-page library (me.drakeet.support.about), which is not served: an app the
 * page recommends. This app lists none, so it carries nothing here.
 */
public class Recommended {
}
