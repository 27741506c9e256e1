package de.renvofen.csv.jlcp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Binding of CSV data (';'-separated, '"'-quoted, header line first, as the DMS exports it) to an
 * entity class. A column fills the field whose name matches the column name when case and all
 * characters other than letters and digits are ignored ("ANLAGE-AM-DATUM" fills anlageAmDatum).
 * Columns without such a field are skipped.
 */
public final class JLCPContext {

    private final Constructor<?> constructor;
    private final Map<String, Field> fields = new HashMap<>();

    private JLCPContext(Class<?> entityClass) throws CSVProcessingException {
        try {
            constructor = entityClass.getDeclaredConstructor();
            // Lets private no-argument constructors be used as well.
            constructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new CSVProcessingException("Die Klasse " + entityClass.getName() + " hat keinen Standard-Konstruktor", e);
        }
        // Walks up the superclasses; with putIfAbsent a subclass field wins over a superclass
        // field of the same normalized name.
        for (Class<?> c = entityClass; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Static fields are never bound to columns.
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.putIfAbsent(normalize(field.getName()), field);
                }
            }
        }
    }

    public static JLCPContext newInstance(Class<?> entityClass) throws CSVProcessingException {
        return new JLCPContext(entityClass);
    }

    public Unmarshaller createUnmarshaller() {
        return new Unmarshaller(this);
    }

    Constructor<?> getConstructor() {
        return constructor;
    }

    Field getField(String columnName) {
        return fields.get(normalize(columnName));
    }

    private static String normalize(String name) {
        // "ANLAGE-AM-DATUM" becomes "anlageamdatum". Non-ASCII letters such as umlauts are
        // removed, and Locale.ROOT keeps lowercasing independent of the default locale.
        return name.replaceAll("[^A-Za-z0-9]", "").toLowerCase(Locale.ROOT);
    }
}
