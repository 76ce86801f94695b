package j1;

/** Stand-in for the tasks library's success listener (OnSuccessListener). */
public interface h_2<T> {
    void b(T result);
}
