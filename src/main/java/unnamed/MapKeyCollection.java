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

    public boolean contains(Object obj) {
        // A negative index from indexOf means the key is absent.
        return this.map.indexOf(obj) >= 0;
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

    public boolean remove(Object obj) {
        OrderedStore indexedMap = this.map;
        int index = indexedMap.indexOf(obj);
        if (index < 0) {
            return false;
        }
        indexedMap.removeAt(index);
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

    public Object[] toArray(Object[] objArr) {
        OrderedStore indexedMap = this.map;
        int i = indexedMap.size;
        if (objArr.length < i) {
            // A short array is replaced by a new one of the same component type, sized exactly to
            // the key count.
            objArr = (Object[]) Array.newInstance(objArr.getClass().getComponentType(), i);
        }
        for (int i2 = 0; i2 < i; i2++) {
            objArr[i2] = indexedMap.keyAt(i2);
        }
        if (objArr.length > i) {
            // A longer array gets null right after the last key, per the Collection.toArray
            // contract.
            objArr[i] = null;
        }
        return objArr;
    }

    public Object[] toArray() {
        OrderedStore indexedMap = this.map;
        int i = indexedMap.size;
        Object[] objArr = new Object[i];
        for (int i2 = 0; i2 < i; i2++) {
            objArr[i2] = indexedMap.keyAt(i2);
        }
        return objArr;
    }
}
