package net.dalviren.android_enchantedforest.manager;

import java.util.ArrayList;
import java.util.List;

/**
 * A named set of colours.
 */
public class Pallette {
    public String pName;
    public List<Integer> colors = new ArrayList<>();
}
