package lotus.domino;

/**
 * The root of the lotus.domino object API: every object can be recycled to free what it holds.
 */
public interface Base {

    /**
     * Frees what the object holds; the object is not to be used afterwards.
     */
    void recycle() throws NotesException;
}
