package net.dalviren.android_enchantedforest.manager;

/**
 * One saved work: its PNG name, its preview file name and its server id.
 */
public class MyartData {
    public String pName;
    public String previewName;
    public int serveId;
}
