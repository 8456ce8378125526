package mobi.zallefen.utils;

public class PAStringUtils {

    /**
     * True for null, "" and text made only of white space.
     */
    public static boolean isEmptyString(String text) {
        return text == null || text.trim().length() == 0;
    }
}
