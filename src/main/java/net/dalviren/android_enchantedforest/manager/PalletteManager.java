package net.dalviren.android_enchantedforest.manager;

import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import net.dalviren.android_enchantedforest.helper.AssetsHelper;
import net.dalviren.android_enchantedforest.util.FileUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The pallettes from pallette.json plus a last "recent" pallette of the colours painted with
 * (as many slots as the first pallette; 0 is an empty slot), and the chosen colour.
 */
public class PalletteManager {
    private static PalletteManager instance;
    public List<Pallette> palletteList = new ArrayList<>();
    public int page;
    public int index;
    public int curColor;

    public static synchronized PalletteManager getInstance() {
        if (instance == null) {
            instance = new PalletteManager();
        }
        return instance;
    }

    public void initPalletteDatas(Context context) {
        palletteList.clear();
        String json = FileUtil.readFileFrom_datadata(context, "pallette.json");
        if (json == null) {
            json = AssetsHelper.getContent(context, "pallette.json");
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                Pallette pallette = new Pallette();
                pallette.pName = object.getString("pName");
                JSONArray colors = object.getJSONArray("colors");
                for (int j = 0; j < colors.length(); j++) {
                    pallette.colors.add(Color.parseColor(colors.getString(j)));
                }
                palletteList.add(pallette);
            }
            Pallette recent = new Pallette();
            recent.pName = "recent";
            for (int j = 0; j < palletteList.get(0).colors.size(); j++) {
                recent.colors.add(0);
            }
            palletteList.add(recent);
            page = 0;
            index = 0;
            curColor = palletteList.get(0).colors.get(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getCurrentColor() {
        return curColor;
    }

    /**
     * Sets the colour and, when a pallette holds it, page and index to its first place.
     */
    public void setCurrentColor(int color) {
        curColor = color;
        for (int i = 0; i < palletteList.size(); i++) {
            int j = palletteList.get(i).colors.indexOf(color);
            if (j >= 0) {
                page = i;
                index = j;
                return;
            }
        }
    }

    /** Filled slots of the recent pallette. */
    public int lastPageCount() {
        int count = 0;
        for (int color : palletteList.get(palletteList.size() - 1).colors) {
            if (color != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Puts the colour first in the recent pallette, dropping its older copy or else the last slot.
     */
    public void addColorToLastPallette(int color) {
        List<Integer> colors = palletteList.get(palletteList.size() - 1).colors;
        int old = colors.indexOf(color);
        colors.remove(old >= 0 ? old : colors.size() - 1);
        colors.add(0, color);
    }
}
