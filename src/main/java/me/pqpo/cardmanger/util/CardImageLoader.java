/*
 * Loads a card's pictures into image views synchronously on the calling thread. The path's prefix
 * picks between assets and the file system, and the view is cleared whenever nothing decodes. load
 * applies this to both sides of a Card.
 */
package me.pqpo.cardmanger.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

import me.pqpo.cardmanger.db.entity.Card;

/**
 * Shows a card's pictures. A path is a file, or /android_asset/name for a file under assets/.
 */
public class CardImageLoader {

    /**
     * Stripped with its trailing slash, so "/android_asset/cards/a.png" opens "cards/a.png" under
     * assets/.
     */
    private static final String ASSET_PREFIX = "/android_asset/";

    public static void load(Card card, ImageView frontView, ImageView backView) {
        show(card.frontImagePath, frontView);
        show(card.backImagePath, backView);
    }

    /**
     * An empty path, or one that does not decode, leaves the view empty.
     */
    public static void show(String path, ImageView view) {
        Bitmap bitmap = null;
        if (TextUtils.isEmpty(path)) {
            // nothing to show
        } else if (path.startsWith(ASSET_PREFIX)) {
            // try-with-resources closes the asset stream even if decoding fails.
            try (InputStream in = view.getContext().getAssets().open(path.substring(ASSET_PREFIX.length()))) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                // a missing asset leaves the view empty
            }
        } else {
            // decodeFile gives null for a missing or unreadable file.
            bitmap = BitmapFactory.decodeFile(path);
        }
        // Setting null rather than returning early clears a recycled view that still holds another
        // card's picture.
        view.setImageDrawable(bitmap == null ? null : new BitmapDrawable(view.getResources(), bitmap));
    }
}
