/*
 * A named group of graphs; currentGraph is the one opened from it.
 */
package net.dalviren.android_enchantedforest.manager;

import java.util.ArrayList;
import java.util.List;

/**
 * A category of graphs.
 */
public class Chapter {
    public String name;
    public List<Graph> graphs = new ArrayList<>();
    public Graph currentGraph;

    public Graph getCurrentGraph() {
        return currentGraph;
    }
}
