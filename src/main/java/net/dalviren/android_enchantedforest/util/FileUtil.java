package net.dalviren.android_enchantedforest.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Text files in the app's files directory (the same folder as Config.FILE_ROOT_PATH).
 */
public class FileUtil {

    public static void saveFileTo_datadata(Context context, String name, String text) {
        writeFile(new File(context.getFilesDir(), name), text);
    }

    /**
     * The text of that file, or null when it is absent or unreadable.
     */
    public static String readFileFrom_datadata(Context context, String name) {
        return readFile(new File(context.getFilesDir(), name));
    }

    public static void writeFile(File file, String text) {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String readFile(File file) {
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return read(in);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads the whole stream as UTF-8 text.
     */
    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
