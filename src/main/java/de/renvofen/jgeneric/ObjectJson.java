package de.renvofen.jgeneric;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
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
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Converts Java values to JSON values (Map, List, String, Number, Boolean, null) and back, as
 * carried in JSON-RPC params and results. Types without a registered converter are mapped by
 * their record components or fields.
 */
public final class ObjectJson {

    private static final Map<Class<?>, Function<Object, Object>> WRITERS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Function<Object, Object>> READERS = new ConcurrentHashMap<>();

    private ObjectJson() {
    }

    @SuppressWarnings("unchecked")
    public static <T> void register(Class<T> type, Function<? super T, ?> writer, Function<Object, ? extends T> reader) {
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
        Function<Object, Object> writer = WRITERS.get(value.getClass());
        if (writer != null) {
            return writer.apply(value);
        }
        if (value instanceof Character || value instanceof Enum<?>) {
            return value instanceof Enum<?> e ? e.name() : value.toString();
        }
        if (value instanceof byte[] bytes) {
            return Base64.getEncoder().encodeToString(bytes);
        }
        if (value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(toJson(Array.get(value, i)));
            }
            return list;
        }
        if (value instanceof Collection<?> c) {
            List<Object> list = new ArrayList<>();
            c.forEach(v -> list.add(toJson(v)));
            return list;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        if (value instanceof Map<?, ?> m) {
            m.forEach((k, v) -> map.put(String.valueOf(k), toJson(v)));
        } else if (value instanceof Record) {
            try {
                for (RecordComponent rc : value.getClass().getRecordComponents()) {
                    rc.getAccessor().setAccessible(true);
                    map.put(rc.getName(), toJson(rc.getAccessor().invoke(value)));
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Record nicht serialisierbar: " + value.getClass().getName(), e);
            }
        } else {
            try {
                for (Field f : fields(value.getClass())) {
                    map.put(f.getName(), toJson(f.get(value)));
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Objekt nicht serialisierbar: " + value.getClass().getName(), e);
            }
        }
        return map;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object fromJson(Object json, Type type) {
        Class<?> raw = rawType(type);
        if (json == null) {
            return raw.isPrimitive() && raw != void.class ? Array.get(Array.newInstance(raw, 1), 0) : null;
        }
        Function<Object, Object> reader = READERS.get(raw);
        if (reader != null) {
            return reader.apply(json);
        }
        if (raw == Object.class || raw.isInstance(json) && !(json instanceof Collection<?> || json instanceof Map<?, ?>)) {
            return json;
        }
        if (raw == String.class) {
            return json.toString();
        }
        if (raw == char.class || raw == Character.class) {
            return json.toString().charAt(0);
        }
        if (raw == boolean.class || raw == Boolean.class) {
            return json instanceof Boolean b ? b : Boolean.valueOf(json.toString());
        }
        if (raw.isPrimitive() || Number.class.isAssignableFrom(raw)) {
            BigDecimal n = new BigDecimal(json.toString());
            if (raw == int.class || raw == Integer.class) return n.intValueExact();
            if (raw == long.class || raw == Long.class) return n.longValueExact();
            if (raw == short.class || raw == Short.class) return n.shortValueExact();
            if (raw == byte.class || raw == Byte.class) return n.byteValueExact();
            if (raw == double.class || raw == Double.class) return n.doubleValue();
            if (raw == float.class || raw == Float.class) return n.floatValue();
            if (raw == BigInteger.class) return n.toBigIntegerExact();
            return n;
        }
        if (raw.isEnum()) {
            return Enum.valueOf((Class<Enum>) raw, json.toString());
        }
        if (raw == byte[].class) {
            return Base64.getDecoder().decode(json.toString());
        }
        if (raw.isArray()) {
            Type componentType = type instanceof GenericArrayType g ? g.getGenericComponentType() : raw.getComponentType();
            List<?> list = (List<?>) json;
            Object array = Array.newInstance(rawType(componentType), list.size());
            for (int i = 0; i < list.size(); i++) {
                Array.set(array, i, fromJson(list.get(i), componentType));
            }
            return array;
        }
        if (Collection.class.isAssignableFrom(raw)) {
            Collection<Object> c = Set.class.isAssignableFrom(raw) ? new LinkedHashSet<>() : new ArrayList<>();
            for (Object v : (List<?>) json) {
                c.add(fromJson(v, typeArgument(type, 0)));
            }
            return c;
        }
        Map<String, Object> map = (Map<String, Object>) json;
        if (Map.class.isAssignableFrom(raw)) {
            Map<Object, Object> result = new LinkedHashMap<>();
            map.forEach((k, v) -> result.put(fromJson(k, typeArgument(type, 0)), fromJson(v, typeArgument(type, 1))));
            return result;
        }
        try {
            if (raw.isRecord()) {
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
            }
            Constructor<?> ctor = raw.getDeclaredConstructor();
            ctor.setAccessible(true);
            Object result = ctor.newInstance();
            for (Field f : fields(raw)) {
                if (map.containsKey(f.getName())) {
                    f.set(result, fromJson(map.get(f.getName()), f.getGenericType()));
                }
            }
            return result;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Objekt nicht deserialisierbar: " + raw.getName(), e);
        }
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    private static Class<?> rawType(Type type) {
        if (type instanceof Class<?> c) {
            return c;
        }
        if (type instanceof ParameterizedType p) {
            return (Class<?>) p.getRawType();
        }
        if (type instanceof GenericArrayType g) {
            return Array.newInstance(rawType(g.getGenericComponentType()), 0).getClass();
        }
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        return type instanceof ParameterizedType p ? p.getActualTypeArguments()[index] : Object.class;
    }
}
