package unnamed;

/**
 * Growable array of objects in insertion order; CommandQueue also writes items and size directly.
 */
final class ElementQueue {
    /**
     * Starts with room for 16 and doubles when full; add and remove keep the slots from size on
     * null.
     */
    Object[] items = new Object[16];
    int size;

    final void add(Object element) {
        if (size >= items.length) {
            grow();
        }
        items[size++] = element;
    }

    final Object get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException();
        }
        return items[index];
    }

    // Removes the element at index and closes the gap.
    final Object remove(int index) {
        Object element = get(index);
        // Shifts every later element down one, so removing near the front copies the rest.
        System.arraycopy(items, index + 1, items, index, size - index - 1);
        items[--size] = null;
        return element;
    }

    final boolean isEmpty() {
        return size == 0;
    }

    final void grow() {
        Object[] larger = new Object[items.length * 2];
        System.arraycopy(items, 0, larger, 0, size);
        items = larger;
    }
}
