/*
 * Built through Builder, which collects the container, the two face views and an optional
 * listener. Construction sets the camera distance and shows only the front. flip chains two view
 * animations of HALF_DURATION each: from 0 to 90 degrees, then a face swap and a jump to -90, then
 * from -90 back to 0. frontShowing and flipping persist between calls, so each flip shows the
 * other side and a flip requested mid-turn is dropped.
 */
package me.pqpo.cardmanger.animation;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Turns a card view over about its vertical axis. Halfway, when the card stands edge-on, the
 * front and back views swap, so the other side shows when the turn ends.
 */
public class CardFlipper {

    /**
     * Milliseconds per half, so a full turn takes 400 ms.
     */
    private static final long HALF_DURATION = 200;

    public interface FlipListener {
        void onFlipStart();

        void onFlipEnd();
    }

    private final ViewGroup cardView;
    private final View frontView;
    private final View backView;
    private final FlipListener flipListener;

    /**
     * Toggled at the midpoint of every turn and never reset.
     */
    private boolean frontShowing = true;
    /**
     * True from the start of flip until the second half's end action runs.
     */
    private boolean flipping;

    private CardFlipper(Builder builder) {
        cardView = builder.cardView;
        frontView = builder.frontView;
        backView = builder.backView;
        flipListener = builder.flipListener;
        // keeps the near edge from growing out of the screen while turning
        cardView.setCameraDistance(8000 * builder.context.getResources().getDisplayMetrics().density);
        frontView.setVisibility(View.VISIBLE);
        backView.setVisibility(View.GONE);
    }

    /**
     * A call while a turn is running is ignored, so every start is matched by one end.
     */
    public void flip() {
        if (flipping) {
            return;
        }
        flipping = true;
        if (flipListener != null) {
            flipListener.onFlipStart();
        }
        cardView.animate().rotationY(90).setDuration(HALF_DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                // At 90 degrees the card is edge-on, so swapping faces here is never seen.
                frontShowing = !frontShowing;
                frontView.setVisibility(frontShowing ? View.VISIBLE : View.GONE);
                backView.setVisibility(frontShowing ? View.GONE : View.VISIBLE);
                // -90 is also edge-on. Turning from -90 to 0 keeps the angle rising as in the
                // first half, so the card does not spin back the way it came.
                cardView.setRotationY(-90);
                cardView.animate().rotationY(0).setDuration(HALF_DURATION).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        flipping = false;
                        if (flipListener != null) {
                            flipListener.onFlipEnd();
                        }
                    }
                }).start();
            }
        }).start();
    }

    /**
     * Setters return the builder for chaining. cardView, frontView and backView must be set before
     * build, because the constructor uses all three; the listener may stay null.
     */
    public static class Builder {

        private final Context context;
        private ViewGroup cardView;
        private View frontView;
        private View backView;
        private FlipListener flipListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setCardView(ViewGroup cardView) {
            this.cardView = cardView;
            return this;
        }

        public Builder setFrontView(View frontView) {
            this.frontView = frontView;
            return this;
        }

        public Builder setBackView(View backView) {
            this.backView = backView;
            return this;
        }

        public Builder setFlipListener(FlipListener flipListener) {
            this.flipListener = flipListener;
            return this;
        }

        public CardFlipper build() {
            return new CardFlipper(this);
        }
    }
}
