/*
 * Converts values both ways between Java objects and the JSON shapes Map, String, Number, Boolean
 * and null. Two static maps, keyed by exact class, are filled by register and initJavaTimeDefault,
 * and toJson and fromJson consult them first. Registration must come before any conversion that
 * needs it, because a non-record type without a converter is rejected. Records without a converter
 * are mapped by their components, recursively in both directions: toJson builds an ordered map
 * from accessor values, and fromJson converts each map entry to its component type and calls the
 * canonical constructor.
 */
package de.renvofen.jgeneric;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.RecordComponent;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Converts Java values to JSON values (Map, String, Number, Boolean, null) and back, as carried
 * in JSON-RPC params and results. Types without a registered converter must be records; they are
 * mapped by their components.
 */
public final class ObjectJson {

    /**
     * Both maps are concurrent, so registration may run alongside conversions. Registering a class
     * again replaces its earlier entry.
     */
    private static final Map<Class<?>, Function<Object, Object>> WRITERS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Function<Object, Object>> READERS = new ConcurrentHashMap<>();

    private ObjectJson() {
    }

    @SuppressWarnings("unchecked")
    public static <T> void register(Class<T> type, Function<? super T, ?> writer, Function<Object, ? extends T> reader) {
        // The writer is cast to take Object without a runtime check. toJson only hands it values
        // whose getClass() equals type, so the argument matches.
        WRITERS.put(type, v -> ((Function<Object, Object>) writer).apply(v));
        READERS.put(type, reader::apply);
    }

    /** java.time values travel as their ISO-8601 strings. */
    public static void initJavaTimeDefault() {
        register(LocalDate.class, LocalDate::toString, s -> LocalDate.parse((String) s));
        register(LocalTime.class, LocalTime::toString, s -> LocalTime.parse((String) s));
        register(LocalDateTime.class, LocalDateTime::toString, s -> LocalDateTime.parse((String) s));
        register(OffsetDateTime.class, OffsetDateTime::toString, s -> OffsetDateTime.parse((String) s));
        register(ZonedDateTime.class, ZonedDateTime::toString, s -> ZonedDateTime.parse((String) s));
        register(Instant.class, Instant::toString, s -> Instant.parse((String) s));
        register(Duration.class, Duration::toString, s -> Duration.parse((String) s));
    }

    public static Object toJson(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        // Lookup is by exact runtime class, so a subclass of a registered type does not find its
        // writer.
        Function<Object, Object> writer = WRITERS.get(value.getClass());
        if (writer != null) {
            return writer.apply(value);
        }
        // Everything else that is not a record is rejected here, including maps, lists, arrays and
        // enums.
        if (!(value instanceof Record)) {
            throw new IllegalArgumentException("Objekt nicht serialisierbar: " + value.getClass().getName());
        }
        Map<String, Object> map = new LinkedHashMap<>();
        try {
            for (RecordComponent rc : value.getClass().getRecordComponents()) {
                rc.getAccessor().setAccessible(true);
                map.put(rc.getName(), toJson(rc.getAccessor().invoke(value)));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Record nicht serialisierbar: " + value.getClass().getName(), e);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    public static Object fromJson(Object json, Type type) {
        // A ParameterizedType gives its raw class, so List<String> becomes List. Type variables,
        // wildcards and generic array types fall back to Object, so their JSON value is returned
        // unchanged.
        Class<?> raw = type instanceof ParameterizedType p ? (Class<?>) p.getRawType() : type instanceof Class<?> c ? c : Object.class;
        if (json == null) {
            // A null JSON value becomes null, except for primitive targets, which get their
            // default from a fresh one-element array: int gives 0 and boolean gives false. void is
            // excluded because Array.newInstance rejects it.
            return raw.isPrimitive() && raw != void.class ? Array.get(Array.newInstance(raw, 1), 0) : null;
        }
        Function<Object, Object> reader = READERS.get(raw);
        if (reader != null) {
            return reader.apply(json);
        }
        if (raw == Object.class || raw.isInstance(json)) {
            return json;
        }
        if (raw == String.class) {
            return json.toString();
        }
        if (raw == boolean.class || raw == Boolean.class) {
            // Only the text "true", in any letter case, gives true, so "1" or "yes" give false.
            return Boolean.valueOf(json.toString());
        }
        if (raw.isPrimitive() || Number.class.isAssignableFrom(raw)) {
            // Numbers go through their text, so both "12" and 12 fit an int. The exact conversions
            // throw ArithmeticException on a fraction or an overflow, as with 1.5 or 3000000000
            // for int, while 100.0 gives 100.
            BigDecimal n = new BigDecimal(json.toString());
            if (raw == int.class || raw == Integer.class) return n.intValueExact();
            if (raw == long.class || raw == Long.class) return n.longValueExact();
            if (raw == double.class || raw == Double.class) return n.doubleValue();
            if (raw == float.class || raw == Float.class) return n.floatValue();
            if (raw == short.class || raw == Short.class) return n.shortValueExact();
            if (raw == byte.class || raw == Byte.class) return n.byteValueExact();
            if (raw == BigInteger.class) return n.toBigIntegerExact();
            return n;
        }
        if (!raw.isRecord()) {
            throw new IllegalArgumentException("Objekt nicht deserialisierbar: " + raw.getName());
        }
        Map<String, Object> map = (Map<String, Object>) json;
        try {
            RecordComponent[] components = raw.getRecordComponents();
            Class<?>[] types = new Class<?>[components.length];
            Object[] args = new Object[components.length];
            for (int i = 0; i < components.length; i++) {
                types[i] = components[i].getType();
                args[i] = fromJson(map.get(components[i].getName()), components[i].getGenericType());
            }
            Constructor<?> ctor = raw.getDeclaredConstructor(types);
            ctor.setAccessible(true);
            return ctor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Objekt nicht deserialisierbar: " + raw.getName(), e);
        }
    }
}
