/*
 * Loads graph.json from the data directory, or else from the bundled asset, into one Graph per
 * entry, in file order. Each graph's history index comes from preferences (0 when absent).
 * ChapterManager groups these graphs, so this load must run before it.
 */
package net.dalviren.android_enchantedforest.manager;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.dalviren.android_enchantedforest.config.Config;
import net.dalviren.android_enchantedforest.helper.AssetsHelper;
import net.dalviren.android_enchantedforest.util.FileUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All graphs from graph.json (downloaded copy, else the bundled one).
 */
public class GraphManager {
    private static GraphManager instance;
    public List<Graph> graphs = new ArrayList<>();

    public static synchronized GraphManager getInstance() {
        if (instance == null) {
            instance = new GraphManager();
        }
        return instance;
    }

    public void initGraphDatas(Context context) {
        // Clearing first makes a reload replace the list rather than grow it.
        graphs.clear();
        String json = FileUtil.readFileFrom_datadata(context, "graph.json");
        if (json == null) {
            json = AssetsHelper.getContent(context, "graph.json");
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                Graph graph = new Graph();
                graph.pName = object.getString("pName");
                graph.categoryName = object.getString("categoryName");
                graph.svg_md5 = object.getString("svg_md5");
                graph.firebase_name = object.getString("firebase_name");
                // Config.mSp must already be set by BaseActivity.onCreate. Graph.saveHistoryIndex
                // writes this same key.
                graph.historyIndex = Config.mSp.getInt(graph.pName + "_history_index", 0);
                graphs.add(graph);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
