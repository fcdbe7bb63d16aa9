package adbase.util;

/** Hides some strings of the code; here it hands back its argument and decodes nothing. */
public class StringCodec {

    public static String decode(String s) {
        return s;
    }
}
