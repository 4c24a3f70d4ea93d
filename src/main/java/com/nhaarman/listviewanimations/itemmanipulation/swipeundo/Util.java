package com.nhaarman.listviewanimations.itemmanipulation.swipeundo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

// Helper for SwipeUndoTouchHandler (the library's own Util is package-private).
class Util {

    private Util() {
    }

    // Drops the removed positions from the pending ones and shifts the rest down by the
    // number of removed positions below them.
    static Collection<Integer> processDeletions(Collection<Integer> positions, List<Integer> removedPositions) {
        Collection<Integer> result = new ArrayList<Integer>();
        for (Integer position : positions) {
            if (removedPositions.contains(position)) {
                continue;
            }
            // With pending {2, 5, 7} and removed [3, 5]: 5 is dropped, 2 stays 2, and 7 has two
            // removed below it, so it becomes 5. A duplicate in removedPositions is counted twice.
            int shift = 0;
            for (Integer removed : removedPositions) {
                if (removed < position) {
                    shift++;
                }
            }
            result.add(position - shift);
        }
        return result;
    }
}
