/*
 * Reads category.json from the app's data directory, or else from the bundled asset, and builds
 * one chapter per entry in file order. Each chapter holds every GraphManager graph whose
 * categoryName equals its name, so GraphManager must load first.
 */
package net.dalviren.android_enchantedforest.manager;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.dalviren.android_enchantedforest.helper.AssetsHelper;
import net.dalviren.android_enchantedforest.util.FileUtil;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The chapters from category.json, each holding GraphManager's graphs of its category.
 */
public class ChapterManager {
    private static ChapterManager instance;
    public List<Chapter> chapters = new ArrayList<>();
    public Chapter currentChapter;

    public static synchronized ChapterManager getInstance() {
        if (instance == null) {
            instance = new ChapterManager();
        }
        return instance;
    }

    /** The chapter the user chose, or null. */
    public Chapter getCurrentChapter() {
        return currentChapter;
    }

    /** Call after GraphManager.initGraphDatas. */
    public void initChapterDatas(Context context) {
        // Clearing first makes a repeat call rebuild the list rather than append to it.
        chapters.clear();
        String json = FileUtil.readFileFrom_datadata(context, "category.json");
        if (json == null) {
            json = AssetsHelper.getContent(context, "category.json");
        }
        try {
            // A parse or field error ends the loop, and the chapters built before it stay in the
            // list.
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                Chapter chapter = new Chapter();
                chapter.name = array.getJSONObject(i).getString("name");
                for (Graph graph : GraphManager.getInstance().graphs) {
                    // A graph whose category matches no entry belongs to no chapter. Two entries
                    // with the same name would each get the same graphs.
                    if (chapter.name.equals(graph.categoryName)) {
                        chapter.graphs.add(graph);
                    }
                }
                chapters.add(chapter);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
