/*
 * Stand-in for the calling engine's library object, which is native and can't be had here. It
 * keeps the engine's records by object id and fills wrappers from them; create, signIn and
 * ObjectInterface.setProperty are the engine's side, for the launcher and tests to play it.
 */
package com.solvanor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SkyLib {
    public enum LEAVE_REASON {
        LEAVE_REASON_NONE, LIVE_NO_ANSWER, LIVE_MANUAL, LIVE_BUSY, LIVE_CONNECTION_DROPPED
    }

    public enum OBJECTTYPE {
        CONVERSATION(Conversation.class);

        final Class<? extends ObjectInterface> type;

        OBJECTTYPE(Class<? extends ObjectInterface> type) {
            this.type = type;
        }
    }

    private final Map<Integer, ObjectInterface.Record> records = new ConcurrentHashMap<Integer, ObjectInterface.Record>();
    private volatile Account account;

    /**
     * Engine side: makes an object of the given type from key and value pairs, each key a PROPKEY
     * or a field name.
     */
    public <T extends ObjectInterface> T create(Class<T> type, Object... keysAndValues) {
        T object;
        try {
            object = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
        object.record = new ObjectInterface.Record(this, object);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.record.props.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        records.put(object.getObjectID(), object.record);
        return object;
    }

    /**
     * Engine side: names the signed-in account.
     */
    public void signIn(Account account) {
        this.account = account;
    }

    String getSignedInName() {
        return account == null ? "" : account.getSkypenameProp();
    }

    private ObjectInterface.Record find(Class<?> type, Object key, Object value) {
        for (ObjectInterface.Record record : records.values()) {
            if (type.isInstance(record.owner) && value.equals(record.props.get(key))) {
                return record;
            }
        }
        return null;
    }

    private static boolean bind(ObjectInterface.Record record, ObjectInterface target) {
        if (record == null) {
            return false;
        }
        target.record = record;
        return true;
    }

    public boolean getAccount(Account target) {
        Account signedIn = account;
        return bind(signedIn == null ? null : signedIn.record, target);
    }

    public boolean getObject(int objectId, ObjectInterface target) {
        ObjectInterface.Record record = records.get(objectId);
        return bind(record != null && target.getClass().isInstance(record.owner) ? record : null, target);
    }

    public boolean getParticipant(int objectId, Participant participant) {
        return getObject(objectId, participant);
    }

    public boolean getConversationByIdentity(String identity, Conversation conversation, boolean matchPstn) {
        return bind(find(Conversation.class, PROPKEY.CONVERSATION_IDENTITY, identity), conversation);
    }

    /**
     * An identity that the engine doesn't know yet becomes a new contact of that name.
     */
    public boolean getContact(String identity, Contact contact) {
        synchronized (records) {
            ObjectInterface.Record record = find(Contact.class, PROPKEY.CONTACT_SKYPENAME, identity);
            return bind(record != null ? record : create(Contact.class, PROPKEY.CONTACT_SKYPENAME, identity).record, contact);
        }
    }

    /**
     * Gives the object id of the object of that type whose "dbID" field is dbId, or 0.
     */
    public int findObjectByDbID(OBJECTTYPE type, int dbId) {
        ObjectInterface.Record record = find(type.type, "dbID", dbId);
        return record == null ? 0 : record.objectId;
    }
}
