package net.dalviren.android_enchantedforest.helper;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import net.dalviren.android_enchantedforest.util.FileUtil;

/**
 * Reads text from a file, or from the bundled asset of the same name.
 */
public class AssetsHelper {

    /**
     * The text of the file at path, else of the asset named path, else null.
     */
    public static String getContent(Context context, String path) {
        String text = FileUtil.readFile(new File(path));
        if (text != null) {
            return text;
        }
        try (InputStream in = context.getAssets().open(path)) {
            return FileUtil.read(in);
        } catch (IOException e) {
            return null;
        }
    }
}
