package lotus.domino.cso;

import java.util.Vector;

/**
 * Conversions between remote values and lotus.domino values.
 */
class Utils {

    static Vector strArrayToVector(String[] strings) {
        // A null array yields an empty vector, never null, so callers can iterate without a check.
        Vector vector = new Vector(strings == null ? 0 : strings.length);
        if (strings != null) {
            for (int i = 0; i < strings.length; i++) {
                vector.addElement(strings[i]);
            }
        }
        return vector;
    }
}
