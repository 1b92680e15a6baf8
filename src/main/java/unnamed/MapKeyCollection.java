package unnamed;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

/**
 * A key view backed by the store: clear and removals write through, while add is refused because a
 * key needs a value.
 */
public final class MapKeyCollection implements Collection {
    public final IndexedStore map;

    public MapKeyCollection(IndexedStore indexedMap) {
        this.map = indexedMap;
    }

    public boolean add(Object obj) {
        throw new UnsupportedOperationException();
    }

    public boolean addAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    public void clear() {
        this.map.clear();
    }

    public boolean contains(Object key) {
        // A negative index from indexOf means the key is absent.
        return this.map.indexOf(key) >= 0;
    }

    public boolean containsAll(Collection collection) {
        Iterator it = collection.iterator();
        while (it.hasNext()) {
            if (!contains(it.next())) {
                return false;
            }
        }
        return true;
    }

    public boolean isEmpty() {
        return this.map.isEmpty();
    }

    public Iterator iterator() {
        return new IndexedIterator(this.map, 1);
    }

    public boolean remove(Object key) {
        int index = this.map.indexOf(key);
        if (index < 0) {
            return false;
        }
        this.map.removeAt(index);
        return true;
    }

    public boolean removeAll(Collection collection) {
        int size = this.map.size;
        boolean changed = false;
        for (int i = 0; i < size; i++) {
            if (collection.contains(this.map.keyAt(i))) {
                this.map.removeAt(i);
                // Stepping i and size back rechecks the index just removed and keeps the bound at
                // the new size.
                i--;
                size--;
                changed = true;
            }
        }
        return changed;
    }

    public boolean retainAll(Collection collection) {
        int size = this.map.size;
        boolean changed = false;
        for (int i = 0; i < size; i++) {
            if (!collection.contains(this.map.keyAt(i))) {
                this.map.removeAt(i);
                // Same compaction as removeAll, but it removes keys the collection does not
                // contain.
                i--;
                size--;
                changed = true;
            }
        }
        return changed;
    }

    public int size() {
        return this.map.size;
    }

    public Object[] toArray(Object[] array) {
        int size = this.map.size;
        if (array.length < size) {
            // A short array is replaced by a new one of the same component type, sized exactly to
            // the key count.
            array = (Object[]) Array.newInstance(array.getClass().getComponentType(), size);
        }
        for (int i = 0; i < size; i++) {
            array[i] = this.map.keyAt(i);
        }
        if (array.length > size) {
            // A longer array gets null right after the last key, per the Collection.toArray
            // contract.
            array[size] = null;
        }
        return array;
    }

    public Object[] toArray() {
        int size = this.map.size;
        Object[] array = new Object[size];
        for (int i = 0; i < size; i++) {
            array[i] = this.map.keyAt(i);
        }
        return array;
    }
}
