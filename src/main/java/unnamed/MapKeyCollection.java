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
        OrderedStore indexedMap = this.map;
        int i2 = indexedMap.size;
        boolean z = false;
        for (int i3 = 0; i3 < i2; i3++) {
            if (collection.contains(indexedMap.keyAt(i3))) {
                indexedMap.removeAt(i3);
                // Stepping i3 and i2 back rechecks the index just removed and keeps the bound at
                // the new size.
                i3--;
                i2--;
                z = true;
            }
        }
        return z;
    }

    public boolean retainAll(Collection collection) {
        OrderedStore indexedMap = this.map;
        int i2 = indexedMap.size;
        boolean z = false;
        for (int i3 = 0; i3 < i2; i3++) {
            if (!collection.contains(indexedMap.keyAt(i3))) {
                indexedMap.removeAt(i3);
                // Same compaction as removeAll, but it removes keys the collection does not
                // contain.
                i3--;
                i2--;
                z = true;
            }
        }
        return z;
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
