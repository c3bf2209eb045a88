/*
 * Maps int keys to non-null objects through an array of buckets, each a singly linked chain of
 * HashEntry nodes joined by next. Lookup, insert and removal each derive a bucket from the key
 * with its sign bit cleared, then walk that chain comparing keys. put creates nodes through the
 * configured entry class and grows the array once load passes 75%, relinking every node into the
 * larger array. count tracks the node total, so size is immediate and keys can presize its array.
 */
package unnamed;

public final class IntHashtable {

	private HashEntry  table [];
	/**
	 * Class instantiated for each new node; null falls back to a plain HashEntry.
	 */
	private final Class       entryClass;
    private static final Class defaultEntryClass = HashEntry.class;
	private final boolean     powerOfTwo;
	private int                     count;

	public IntHashtable() {
		this(defaultEntryClass);
	}

	public IntHashtable (Class entryClass) {
		this.entryClass = entryClass;
        // capacity doubles through 1, 2, 4, 8, 16 to 32 and stops there; since 32 differs from 21,
        // powerOfTwo is false and every index is taken modulo the table length.
        int capacity = 1;
        while (21 > capacity) capacity <<= 1;
        powerOfTwo = (capacity == 21);
        table = new HashEntry  [21];
        count = 0;
	}

	public final void clear() {
		for(int i = 0; i < table.length; i++) table[i] = null;
		count = 0;
	}

	public final boolean containsKey (int key) {
        // put refuses null values, so a null result here means the key is absent.
        return (get (key) != null);
	}

	public final Object get (int key) {
        HashEntry entry;

        if((entry = getEntry(key)) == null) return(null);
		else return(entry.value);
	}

	public final HashEntry getEntry(int key) {
		HashEntry        entry;
		int idx;

        // Clearing the sign bit keeps the index non-negative: key -1 becomes 2147483647, which
        // modulo 21 lands in bucket 1.
        if(powerOfTwo)
          { idx = ((key & 0x7fffffff) & (table.length - 1)); }
		else idx = ((key & 0x7fffffff) % table.length);
		if((entry = table[idx]) == null) return(null);
		else {
			do {
				if(entry.key == key) return(entry);
			} while((entry = entry.next) != null);
		}

		return(null);
	}

	public final int[] keys() {
		HashEntry         entry;
		int                     keys[];
		int idx;
		int                     idx2;

		idx2 = 0;
		// The array is sized by count, which matches the number of chained nodes, so every slot is
		// filled; keys come out by bucket, then by chain position.
		keys = new int[count];
		for(idx = 0; idx < table.length; idx++) {
			if((entry = table[idx]) == null) continue;
			do {
				keys[idx2++] = entry.key;
			} while((entry = entry.next) != null);
		}

		return(keys);
	}

	/**
	 * Returns the replaced value for an existing key, else null after adding a node. The load
	 * check runs first, even for updates, so with 21 slots the call made while count is 16 (1600 /
	 * 21 = 76) grows the table.
	 */
	public final Object put (int key, Object value) {
		int idx;
        Object lastval;
		HashEntry        entry;
		HashEntry        lastentry;

        if(value == null) {
			throw new IllegalArgumentException
			 ("Illegal null value or key: " + key);
		}

		// Grow once the load exceeds 75%
		if(((count * 100) / (table.length)) > 75) rehash();

        if(powerOfTwo)
          { idx = ((key & 0x7fffffff) & (table.length - 1)); }
		else idx = ((key & 0x7fffffff) % table.length);

		if((entry = table[idx]) == null) {
			entry = newEntry(key, value);
			table[idx] = entry;
            count++;
            return(null);
		}

		lastval = null;
		do {
			if(entry.key == key) {
                lastval = entry.value;
                entry.value = value;
                return(lastval);
			}
         lastentry = entry;
		} while((entry = entry.next) != null);

		// The loop only ends after every key in the chain differed, so lastentry is the tail.
		lastentry.next = newEntry(key, value);
		count++;
        return(null);
	}

	public final Object remove (int key) {
		int idx;
		HashEntry         entry;
		HashEntry        lastentry;

        if (powerOfTwo) {idx = ((key & 0x7fffffff) & (table.length - 1));}
		else idx = ((key & 0x7fffffff) % table.length);

		if((entry = table[idx]) == null) return(null);
		lastentry = null;
		do {
			if(entry.key == key) {
			  	// Without a predecessor the match is the bucket head, so the slot itself takes the
			  	// rest of the chain.
			  	if(lastentry == null) table[idx] = entry.next;
			  	else lastentry.next = entry.next;
				count--;
				return(entry.value);
			}
			lastentry = entry;
		} while((entry = entry.next) != null);

		return(null);
	}

	public final int size() {
		return(count);
	}

	/**
	 * A class that is not a HashEntry fails the cast, and one that cannot be instantiated fails
	 * newInstance; both surface as IllegalArgumentException.
	 */
	private HashEntry newEntry(int key, Object value) {
		HashEntry        entry;

		if(entryClass == null) {
			entry = new HashEntry();
		} else {
			try {
				entry = (HashEntry)entryClass.newInstance();
			} catch(Exception ex) {
				throw new IllegalArgumentException("Cannot create entry of " + entryClass, ex);
			}
		}
		entry.key = key;
		entry.value = value;

		return(entry);
	}

	private void rehash() {
		HashEntry        oldtable[];
		HashEntry        entry;
		HashEntry        next;
		HashEntry	 lastentry;
		int idx;
		int newidx;
		int newlen;

        // Doubling minus one grows 21 slots to 41, then 81.
        if(powerOfTwo) { newlen = (table.length << 1); }
        else newlen = (table.length << 1) - 1;

        oldtable = table;
        table = new HashEntry  [newlen];
		for(idx = 0; idx < oldtable.length; idx++) {
			entry = oldtable[idx];

			do {
				if(entry == null) break;

                if(powerOfTwo)
                 {newidx = ((entry.key & 0x7fffffff) & (newlen - 1));}
                else newidx = ((entry.key & 0x7fffffff) % newlen);

				// Nodes are appended at the tail, so they keep the order in which they are read.
				if((lastentry = table[newidx]) == null) {
					table[newidx] = entry;
				} else {
					while(lastentry.next != null)
						lastentry = lastentry.next;
					lastentry.next = entry;
				}

				// next is read after linking and the link is then cleared, so the moved node ends
				// its new chain.
				next = entry.next;
				entry.next = null;
				entry = next;
			} while(true);
		}
	}
}
