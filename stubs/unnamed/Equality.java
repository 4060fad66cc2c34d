// Stand-in for the language runtime's equality helper; hands on to the JDK.
package unnamed;

import java.util.Objects;

public final class Equality {
    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
