package j1;

/** Stand-in for the tasks library's failure listener (OnFailureListener). */
public interface g_2 {
    void d(Exception e);
}
