/*
 * Hibernate interceptor that forwards persist, remove and dirty-flush events of MonitorEntity
 * instances to the listeners registered for their exact class. For updates it builds a shallow
 * copy of the entity with the previous state written back via reflection, so listeners get both
 * the new and the old version. Every hook returns false, telling Hibernate its state arrays were
 * not modified.
 */
package de.pridanex.core.db;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.hibernate.Interceptor;
import org.hibernate.type.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Meldet Anlage, Änderung und Löschung von {@link MonitorEntity}-Entitäten an die für ihre Klasse registrierten
 * {@link JPAEventListener}
 */
public class HibernateEventInterceptor implements Interceptor {

	private static final Logger LOG = LoggerFactory.getLogger(HibernateEventInterceptor.class);

	/**
	 * Keyed by exact runtime class, since lookup uses getClass. Instances of a subclass of a
	 * registered class are not matched.
	 */
	private final Map<Class<?>, List<JPAEventListener>> listeners = new ConcurrentHashMap<>();

	public void addJPAEventListener(final Class<? extends MonitorEntity<?>> clazz, final JPAEventListener listener) {
		// Registering the same listener twice makes it receive every event twice.
		listeners.computeIfAbsent(clazz, k -> new CopyOnWriteArrayList<>()).add(listener);
	}

	public void removeJPAEventListener(final Class<? extends MonitorEntity<?>> clazz, final JPAEventListener listener) {
		final List<JPAEventListener> list = listeners.get(clazz);
		if (list != null)
			list.remove(listener);
	}

	private List<JPAEventListener> listenersFor(final Object entity) {
		// Entities that are not MonitorEntity, or have no registered listeners, get an empty list,
		// so no event is sent.
		return entity instanceof MonitorEntity ? listeners.getOrDefault(entity.getClass(), List.of()) : List.of();
	}

	@Override
	public boolean onPersist(final Object entity, final Object id, final Object[] state, final String[] propertyNames, final Type[] types) {
		for (final JPAEventListener listener : listenersFor(entity))
			listener.entityCreated(entity);
		return false;
	}

	@Override
	public void onRemove(final Object entity, final Object id, final Object[] state, final String[] propertyNames, final Type[] types) {
		for (final JPAEventListener listener : listenersFor(entity))
			listener.entityDeleted(entity);
	}

	@Override
	public boolean onFlushDirty(final Object entity, final Object id, final Object[] currentState, final Object[] previousState, final String[] propertyNames,
			final Type[] types) {
		final List<JPAEventListener> list = listenersFor(entity);
		// The copy and the reflection work happen only when someone is listening.
		if (!list.isEmpty()) {
			final Object oldEntity = previousState(((MonitorEntity<?>) entity).copy(), previousState, propertyNames);
			for (final JPAEventListener listener : list)
				listener.entityUpdated(entity, oldEntity);
		}
		return false;
	}

	/** Setzt den vorherigen Zustand in die Kopie der Entität */
	private static Object previousState(final Object copy, final Object[] previousState, final String[] propertyNames) {
		// Without previous state from Hibernate, the old entity is just the unchanged copy and
		// carries the new values.
		if (previousState == null)
			return copy;
		// For each property, walks from the runtime class up to Object looking for a declared
		// field of that name, so a property declared in a superclass is found on a later step. A
		// name with no matching field anywhere is silently skipped.
		for (int i = 0; i < propertyNames.length; i++)
			for (Class<?> c = copy.getClass(); c != null; c = c.getSuperclass())
				try {
					final Field field = c.getDeclaredField(propertyNames[i]);
					field.setAccessible(true);
					field.set(copy, previousState[i]);
					break;
				} catch (final NoSuchFieldException e) {
					// in der Oberklasse weitersuchen
				} catch (final IllegalAccessException | IllegalArgumentException e) {
					// A property whose value cannot be set is logged and skipped, and its field in
					// the copy keeps the new value.
					LOG.warn("Vorheriger Wert von {} konnte nicht gesetzt werden", propertyNames[i], e);
					break;
				}
		return copy;
	}
}
