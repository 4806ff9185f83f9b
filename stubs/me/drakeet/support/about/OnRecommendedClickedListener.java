package me.drakeet.support.about;

import android.view.View;

/*
 * Stand-in for the about-page library (me.drakeet.support.about), which is not served.
 */
public interface OnRecommendedClickedListener {

    boolean onRecommendedClicked(View itemView, Recommended recommended);
}
