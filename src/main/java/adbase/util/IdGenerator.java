package adbase.util;

import java.util.UUID;

/** Ids for loads and loaded ads. */
public class IdGenerator {

    public static String newId() {
        return UUID.randomUUID().toString();
    }
}
