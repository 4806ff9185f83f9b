package com.theartofdev.edmodo.cropper;

/*
 * Stand-in for the image cropper (com.theartofdev.edmodo.cropper), which is not served. Only the
 * members this app uses.
 */
public class CropImageView {

    /**
     * When the crop guidelines show; the stand-in has no crop frame to draw them on.
     */
    public enum Guidelines {
        ON_TOUCH,
        ON,
        OFF
    }
}
