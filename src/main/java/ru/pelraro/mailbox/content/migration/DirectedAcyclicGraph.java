package ru.pelraro.mailbox.content.migration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A graph of versions joined by the steps between them. A path between two versions is found
 * breadth first, so the path with the fewest steps wins (a shortcut edge over a run of single
 * steps).
 */
public class DirectedAcyclicGraph<V, E> {

    private final Map<V, Map<V, E>> mEdges = new LinkedHashMap<V, Map<V, E>>();

    public void addEdge(V from, V to, E edge) {
        if (from.equals(to) || findPath(to, from) != null) {
            throw new IllegalArgumentException("edge " + from + " -> " + to + " would make a cycle");
        }
        Map<V, E> targets = mEdges.get(from);
        if (targets == null) {
            targets = new LinkedHashMap<V, E>();
            mEdges.put(from, targets);
        }
        targets.put(to, edge);
    }

    /**
     * The edges of the shortest path from one vertex to another: empty when they are the same,
     * null when there is none.
     */
    public List<E> findPath(V from, V to) {
        if (from.equals(to)) {
            return new ArrayList<E>();
        }
        Map<V, V> previous = new HashMap<V, V>();
        Set<V> visited = new HashSet<V>();
        LinkedList<V> queue = new LinkedList<V>();
        queue.add(from);
        visited.add(from);
        while (!queue.isEmpty()) {
            V vertex = queue.removeFirst();
            Map<V, E> targets = mEdges.get(vertex);
            if (targets == null) {
                continue;
            }
            for (V target : targets.keySet()) {
                if (visited.add(target)) {
                    previous.put(target, vertex);
                    if (target.equals(to)) {
                        return collectPath(previous, from, to);
                    }
                    queue.add(target);
                }
            }
        }
        return null;
    }

    private List<E> collectPath(Map<V, V> previous, V from, V to) {
        List<E> path = new ArrayList<E>();
        V vertex = to;
        while (!vertex.equals(from)) {
            V before = previous.get(vertex);
            path.add(mEdges.get(before).get(vertex));
            vertex = before;
        }
        Collections.reverse(path);
        return path;
    }
}
