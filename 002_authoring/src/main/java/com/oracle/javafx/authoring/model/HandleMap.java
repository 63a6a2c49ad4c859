/*
 * Keeps a static registry from string ids to weakly held handles, so an id can be resolved back to
 * its handle without keeping that handle alive. Every put, get and hold first drains the reference
 * queue and drops the ids of handles already collected. setRef looks up a handle by id and points
 * it at a new object. When the old object was a node with an element, setRef also rebinds that
 * element's handle to an element built on the new node.
 */
package com.oracle.javafx.authoring.model;

import com.oracle.javafx.authoring.KeepUnused;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.util.Utils;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Map;

import javafx.scene.Node;

/**
 * Maps String ids to weakly held {@link Handle}s.
 *
 * <ol>
 * <li>It maps String to WeakReference(Handle(...)).
 * <li>Entries whose Handle has been collected are purged on every access.
 * <li>{@link #hold()} returns strong references to all live Handles, so that
 * they survive while the caller keeps the returned array.
 * </ol>
 */
public class HandleMap {

    private HandleMap() {
        assert false;
    }

    @KeepUnused
    public static <T> void setRef(T bean, String id) {
        Handle<T> handle = (Handle<T>) HandleMap.get(id);
        // If the id is not registered and starts with two dollar signs, one leading character is
        // dropped and the lookup is retried, so "$$x" falls back to "$x".
        if (handle == null && id.startsWith("$$")) {
            Handle<T> unprefixed = (Handle<T>) HandleMap.get(id.substring(1));
            handle = unprefixed;
        }
        assert handle != null : "No handle for id " + id;
        T old = handle.get();
        if (old instanceof Node) {
            Node oldNode = (Node) old;
            Element oldElement = Element.forNode(oldNode);
            if (oldElement != null) {
                Handle<Element> elementH = Handle.find(oldElement);
                if (elementH != null) {
                    Node newNode = (Node) bean;
                    // The rebuilt element keeps the old element's component flag.
                    Element newElement = Element.create(newNode, oldElement.isComponent());
                    elementH.set(newElement);
                }
            }
        }
        handle.set(bean);
    }

    /**
     * Returns true only if the existing element had a handle, which is then pointed at the new
     * element; both elements must wrap the same node.
     */
    public static boolean replace(Element existing, Element newElement) {
        assert existing != null;
        assert newElement != null;
        assert existing != newElement;
        assert existing.getNode() == newElement.getNode();
        Handle<Element> elementH = Handle.find(existing);
        if (elementH != null) {
            elementH.set(newElement);
        }
        return elementH != null;
    }

    private static class IdWeakReference extends WeakReference<Handle<?>> {

        final String id;

        IdWeakReference(Handle<?> referent, ReferenceQueue<Handle<?>> q, String id) {
            super(referent, q);
            this.id = id;
        }
    }
    private static final Map<String, IdWeakReference> map = Utils.newMap();
    private static final ReferenceQueue<Handle<?>> queue = new ReferenceQueue<>();

    static Handle<?> put(String id, Handle<?> h) {
        purge();
        // Registering with the queue is what lets purge find this id once the handle is collected.
        IdWeakReference w = new IdWeakReference(h, queue, id);
        IdWeakReference old = map.put(id, w);
        // Returns the handle previously under this id, or null if there was none or it was already
        // collected.
        return old == null ? null : old.get();
    }

    static Handle<?> get(String id) {
        purge();
        IdWeakReference w = map.get(id);
        return w == null ? null : w.get();
    }

    private static void purge() {
        while (true) {
            IdWeakReference w = (IdWeakReference) queue.poll();
            if (w == null) {
                return;
            }
            map.remove(w.id);
        }
    }

    static Handle[] hold() {
        purge();
        Collection<IdWeakReference> refs = map.values();
        // A slot may be null if a handle was cleared but its reference is not yet enqueued.
        Handle[] hold = new Handle[refs.size()];
        int i = 0;
        for (IdWeakReference ref : refs) {
            hold[i++] = ref.get();
        }
        return hold;
    }
}
