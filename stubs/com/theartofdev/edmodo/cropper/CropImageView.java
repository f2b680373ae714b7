// Stand-in for the Android-Image-Cropper library's CropImageView (not served): only its Guidelines enum is used.
package com.theartofdev.edmodo.cropper;

public final class CropImageView {

    public enum Guidelines { OFF, ON_TOUCH, ON }

    private CropImageView() {
    }
}
