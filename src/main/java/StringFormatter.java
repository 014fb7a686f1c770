/**
 * String helpers that CLDC lacks.
 */
public class StringFormatter {
    /** Every occurrence of pattern in text replaced with replacement. */
    public static String replace(String pattern, String replacement, String text) {
        StringBuffer result = new StringBuffer();
        int start = 0;
        int found;
        while ((found = text.indexOf(pattern, start)) >= 0) {
            result.append(text.substring(start, found)).append(replacement);
            // The search resumes after the replaced text, so matches never overlap: "aaa" with
            // pattern "aa" is replaced once.
            start = found + pattern.length();
        }
        return result.append(text.substring(start)).toString();
    }
}
