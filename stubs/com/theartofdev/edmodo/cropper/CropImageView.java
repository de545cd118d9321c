// Stand-in for Android-Image-Cropper's com.theartofdev.edmodo.cropper.CropImageView (not served):
// only its Guidelines option, which the callers hand to CropImage's builder.
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    /** When the guide lines are drawn over the crop window. */
    public enum Guidelines {
        /**
         * The library also defines OFF and ON_TOUCH.
         */
        ON
    }
}
