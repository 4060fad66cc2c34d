// Stand-in for the language runtime's substring helper; hands on to the JDK.
package unnamed;

public final class StringSearch {
    public static boolean contains(String text, String part) {
        return text.contains(part);
    }
}
