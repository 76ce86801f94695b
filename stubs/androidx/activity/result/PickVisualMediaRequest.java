package androidx.activity.result;

/** Stand-in for androidx.activity's PickVisualMediaRequest and its builder. */
public class PickVisualMediaRequest {
    public final Object mediaType;

    PickVisualMediaRequest(Object mediaType) {
        this.mediaType = mediaType;
    }

    public static class Builder {
        /**
         * An unset type stays null here; androidx defaults to images and video.
         */
        private Object mediaType;

        public Builder setMediaType(Object mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public PickVisualMediaRequest build() {
            return new PickVisualMediaRequest(mediaType);
        }
    }
}
