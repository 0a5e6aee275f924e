/*
 * Builds the option list for a bundled executable from a ReadSignalRequest, runs it through one
 * lazily created NativeRunner, and returns its output as text. Each option is a flag prefix joined
 * directly to its value with no space, and unset fields are dropped before launch.
 */
package com.torvebex.nativecode;

import android.content.Context;

import com.torvebex.osc.model.ReadSignalRequest;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class NativeCommands {

    /**
     * Asset path of the executable; NativeRunner stores it in the app files directory under its
     * last path component, ssd.
     */
    public static final String SHOW_SIGNAL_DATA_NAME = "bin/ssd";

    /**
     * Flag prefixes; showSignalData appends each value directly, so cx "12" becomes "-x12", while
     * the two filter flags carry no value.
     */
    private static final String FILTER_HP = "-i";
    private static final String FILTER_LP = "-l";
    private static final String CX = "-x";
    private static final String CY = "-y";
    private static final String AMPLITUDE_RESOLUTION = "-a";
    private static final String TIME_RESOLUTION = "-t";
    private static final String START_POINT_OFFSET = "-c";
    private static final String END_POINT_OFFSET = "-d";
    private static final String START_TIME = "-s";
    private static final String PATH = "-p";
    /**
     * Cache of argument arrays keyed by length, filled by allocateStringArrayIfNeed.
     */
    private static Map<Integer, String[]> arraysMap;
    private static NativeRunner runner;

    /**
     * Creates the runner on first use and returns that same instance on every later call.
     */
    private static NativeRunner getRunner() {
        if (runner == null) {
            runner = new NativeRunner();
        }
        return runner;
    }

    public static String showSignalData(String filesPathPrefix, ReadSignalRequest sr, Context context) throws IOException {

        // PATH + filesPathPrefix is never null, so -p always comes first; the other options keep
        // this order and are dropped when their field is null or their flag is false.
        String[] args = deleteNullArgs(PATH + filesPathPrefix,
                sr.getCx() == null ? null : CX + sr.getCx(),
                sr.getCy() == null ? null : CY + sr.getCy(),
                sr.getOffsetStart() == null ? null : START_POINT_OFFSET + sr.getOffsetStart(),
                sr.getOffsetEnd() == null ? null : END_POINT_OFFSET + sr.getOffsetEnd(),
                sr.getStartTime() == null ? null : START_TIME + sr.getStartTime(),
                sr.getRy() == null ? null : AMPLITUDE_RESOLUTION + sr.getRy(),
                sr.getRx() == null ? null : TIME_RESOLUTION + sr.getRx(),
                sr.isSmooth() ? FILTER_LP : null,
                sr.isBaseline() ? FILTER_HP : null);

        return getRunner().run(SHOW_SIGNAL_DATA_NAME, context, args);
    }

    /**
     * Counts non-null entries and returns the original array when none must go; otherwise it packs
     * the rest in order, e.g. ten arguments with only path and rx set become a two-element array
     * holding the -p and -t options.
     */
    private static String[] deleteNullArgs(String... args) {
        int len = 0;
        for (String arg : args) {
            if (arg != null) {
                len++;
            }
        }
        if (len == args.length) {
            return args;
        }
        String[] newArgs = allocateStringArrayIfNeed(len);

        for (int i = 0, j = 0; i < args.length; i++) {
            if (args[i] != null) {
                newArgs[j] = args[i];
                j++;
            }
        }
        return newArgs;
    }

    /**
     * Returns the same array for a given length on every call, so an array handed out earlier is
     * overwritten when a later command shrinks to that length.
     */
    private static String[] allocateStringArrayIfNeed(int len) {
        if (arraysMap == null) {
            arraysMap = new HashMap<>();
        }
        String[] arr = arraysMap.get(len);
        if (arr != null) {
            return arr;
        }
        arr = new String[len];
        arraysMap.put(len, arr);
        return arr;
    }
}
