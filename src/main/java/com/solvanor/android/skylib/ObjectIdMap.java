/*
 * Caches one object per id in a SparseArray under a lock. The first request builds the asked type
 * through its no-arg constructor and hands it with the id to SkyLib.getObject; later requests
 * return that same instance.
 */
package com.solvanor.android.skylib;

import android.util.SparseArray;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solvanor.ObjectInterface;
import com.solvanor.SkyLib;

/**
 * One wrapper per engine object id, made on first use and kept.
 */
@Singleton
public class ObjectIdMap {
    private final SkyLib skyLib;
    private final SparseArray<ObjectInterface> objects = new SparseArray<ObjectInterface>();

    @Inject
    public ObjectIdMap(SkyLib skyLib) {
        this.skyLib = skyLib;
    }

    public synchronized <T extends ObjectInterface> T getObjectById(int objectId, Class<T> type) {
        ObjectInterface object = objects.get(objectId);
        if (object == null) {
            try {
                object = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // A type without an accessible no-arg constructor fails here.
                throw new IllegalArgumentException(e);
            }
            skyLib.getObject(objectId, object);
            objects.put(objectId, object);
        }
        // Asking again for a kept id with a different type throws ClassCastException here.
        return type.cast(object);
    }
}
