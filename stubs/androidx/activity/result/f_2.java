package androidx.activity.result;

/** Stand-in for androidx.activity's PickVisualMediaRequest and its builder. */
public class f_2 {
    public final Object mediaType;

    f_2(Object mediaType) {
        this.mediaType = mediaType;
    }

    public static class a_2 {
        private Object mediaType;

        public a_2 b(Object mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public f_2 a() {
            return new f_2(mediaType);
        }
    }
}
