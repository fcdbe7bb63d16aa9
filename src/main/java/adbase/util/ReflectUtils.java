package adbase.util;

import java.lang.reflect.Field;

public class ReflectUtils {

    /** The named field's value; with inherited, the field may also be declared by a superclass. */
    public static Object getFieldValue(Object target, String name, boolean inherited) throws Exception {
        Class<?> clazz = target.getClass();
        while (true) {
            try {
                Field field = clazz.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                clazz = clazz.getSuperclass();
                if (!inherited || clazz == null) {
                    throw e;
                }
            }
        }
    }
}
