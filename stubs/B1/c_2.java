package B1;

/** Stand-in for ML Kit's FaceDetection: creates detectors. */
public class c_2 {
    public static d_2 a(e_2 options) {
        return new d_2(options);
    }
}
