package clar.hindimusic.luna;

/** Styleable attribute sets of the app's own views. */
public final class StyleableResources {
    private StyleableResources() {
    }

    public static final class Styleable {
        private Styleable() {
        }

        /** Indices: 0 flags, 1 heightRatio, 2 ratioParentId, 3 widthRatio (res/values/attrs.xml). */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
