/*
 * Stand-in for the calling engine's object base, which is native and can't be had here. The
 * engine keeps one record per object id; every wrapper bound to an id reads and writes that one
 * record, and each property change tells the record's listeners.
 */
package com.solvanor;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

public class ObjectInterface {
    public interface Listener {
        void onPropertyChange(ObjectInterface sender, PROPKEY propKey);
    }

    // Process-wide, so a new object never meets state kept for an old one with the same id.
    private static final AtomicInteger nextObjectId = new AtomicInteger(1);

    static final class Record {
        final int objectId;
        final SkyLib skyLib;
        final ObjectInterface owner;
        // Keyed by PROPKEY, or by a field name where PROPKEY has no key.
        final Map<Object, Object> props = new ConcurrentHashMap<Object, Object>();
        final Set<Listener> listeners = new CopyOnWriteArraySet<Listener>();
        final Set<Object> typeListeners = new CopyOnWriteArraySet<Object>();

        Record(SkyLib skyLib, ObjectInterface owner) {
            this.objectId = skyLib == null ? 0 : nextObjectId.getAndIncrement();
            this.skyLib = skyLib;
            this.owner = owner;
        }
    }

    // A wrapper that nothing has filled reads as a fresh object with id 0.
    Record record = new Record(null, this);

    public int getObjectID() {
        return record.objectId;
    }

    public void addListener(Listener listener) {
        record.listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        record.listeners.remove(listener);
    }

    /**
     * Engine side: changes a property, a PROPKEY or a field name, and tells the object's listeners
     * of a PROPKEY.
     */
    public void setProperty(Object key, Object value) {
        record.props.put(key, value);
        if (key instanceof PROPKEY) {
            for (Listener listener : record.listeners) {
                listener.onPropertyChange(this, (PROPKEY) key);
            }
        }
    }

    @SuppressWarnings("unchecked")
    final <T> T get(Object key, T unset) {
        Object value = record.props.get(key);
        return value == null ? unset : (T) value;
    }

    /**
     * Binds target to the object held in this object's field key.
     */
    final boolean fill(Object key, ObjectInterface target) {
        ObjectInterface source = get(key, null);
        if (source == null) {
            return false;
        }
        target.record = source.record;
        return true;
    }
}
