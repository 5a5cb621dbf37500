// Stand-in for the Paper API: a server's ban list, one entry per target, kept in memory.
package org.bukkit;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class BanList<T> {
    private final Map<T, BanEntry<T>> entries = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public synchronized <E extends BanEntry<? super T>> Set<E> getEntries() {
        return (Set<E>) new LinkedHashSet<>(entries.values());
    }

    /** Replaces an earlier ban of the same target. */
    public synchronized BanEntry<T> addBan(T target, String reason, Date expires, String source) {
        var entry = new BanEntry<>(target, reason, source, new Date(), expires);
        entries.put(target, entry);
        return entry;
    }

    public synchronized void pardon(T target) { entries.remove(target); }
}
