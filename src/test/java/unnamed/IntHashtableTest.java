/*
 * Exercises IntHashtable, a map from int keys to values, through growth, lookup, removal,
 * overwrite and clearing. It also checks which HashEntry subclasses the table can build its
 * entries from.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import org.junit.Test;

public class IntHashtableTest {
    public static class TaggedEntry extends HashEntry {
    }

    public static class KeyedEntry extends HashEntry {
        public KeyedEntry(int key) {
            this.key = key;
        }
    }

    @Test
    public void storesFindsAndRemovesManyKeysWhileGrowing() {
        IntHashtable table = new IntHashtable();
        int[] keys = new int[300];
        for (int i = 0; i < keys.length; i++) {
            // Keys run from -5000 to 6063 in steps of 37, so negative keys are covered and no key
            // repeats.
            keys[i] = i * 37 - 5000;
            assertNull(table.put(keys[i], "v" + keys[i]));
            // 300 entries grow the table five times, from 21 buckets to 641
            for (int j = 0; j <= i; j++) {
                // Rechecking every earlier key after each put shows that no entry is lost when the
                // table grows.
                assertEquals("v" + keys[j], table.get(keys[j]));
            }
        }
        assertEquals(keys.length, table.size());
        int[] stored = table.keys();
        // Sorting makes the comparison independent of the order in which keys() returns them.
        Arrays.sort(stored);
        assertArrayEquals(keys, stored);

        // Removing every even index leaves 150 keys, and each remove returns the value it dropped.
        for (int i = 0; i < keys.length; i += 2) {
            assertEquals("v" + keys[i], table.remove(keys[i]));
        }
        assertEquals(keys.length / 2, table.size());
        assertFalse(table.containsKey(keys[0]));
        assertTrue(table.containsKey(keys[1]));
        assertNull(table.remove(keys[0]));

        table.clear();
        assertEquals(0, table.size());
        assertEquals(0, table.keys().length);
        assertNull(table.get(keys[1]));
    }

    @Test
    public void putOnAnExistingKeyAndRemovingAChainHeadKeepTheRest() {
        IntHashtable table = new IntHashtable();
        // 1, 22 and 43 share bucket 1 of the first 21
        table.put(1, "a");
        table.put(22, "b");
        table.put(43, "c");
        // Overwriting returns the old value and leaves the count at 3.
        assertEquals("b", table.put(22, "B"));
        assertEquals(3, table.size());
        // Removing 1 from the shared bucket must leave 22 and 43 still reachable.
        assertEquals("a", table.remove(1));
        assertEquals("B", table.get(22));
        assertEquals("c", table.get(43));
        assertEquals(2, table.size());
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesANullValue() {
        new IntHashtable().put(1, null);
    }

    @Test
    public void storesEntriesOfTheGivenSubclass() {
        IntHashtable table = new IntHashtable(TaggedEntry.class);
        table.put(-7, "x");
        // TaggedEntry keeps the implicit no-argument constructor, so the table can create it, and
        // getEntry exposes the stored entry along with its value.
        assertTrue(table.getEntry(-7) instanceof TaggedEntry);
        assertEquals("x", table.getEntry(-7).value);
    }

    @Test
    public void refusesAnEntryClassItCannotCreateAndStoresNothing() {
        IntHashtable table = new IntHashtable(KeyedEntry.class);
        // KeyedEntry has no no-argument constructor, so put must fail with
        // IllegalArgumentException and leave size, keys and lookups empty.
        try {
            table.put(3, "x");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(0, table.size());
        assertEquals(0, table.keys().length);
        assertNull(table.get(3));
    }
}
