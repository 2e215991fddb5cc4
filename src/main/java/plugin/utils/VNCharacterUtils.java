package plugin.utils;

import java.text.Normalizer;

/**
 * Vietnamese text without its accents, so titles match however they were typed.
 */
public class VNCharacterUtils {

    /**
     * "Bài ca đất phương Nam" becomes "Bai ca dat phuong Nam". Null stays null.
     */
    public static String removeAccent(String s) {
        if (s == null) {
            return null;
        }
        // đ and Đ are letters of their own, not a d with a mark, so decomposing leaves them.
        String text = s.replace('đ', 'd').replace('Đ', 'D');
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }
}
