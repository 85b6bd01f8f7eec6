// Stand-in for in.myinnos.alphabetsindexfastscrollrecycler.utilities_fs.StringMatcher (AlphabetIndex-Fast-Scroll-RecyclerView,
// not served by Maven Central): whether value contains keyword.
package in.myinnos.alphabetsindexfastscrollrecycler.utilities_fs;

public class StringMatcher {
    public static boolean match(String value, String keyword) {
        return value != null && keyword != null && value.contains(keyword);
    }
}
