/*
 * Filters file names by kind: kind 0 passes value, the directory and the name to
 * LogProvider.acceptNewest, and any other kind passes the same arguments to GameActivity's method.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.FilenameFilter;

public final class LogFileFilter implements FilenameFilter {
    public final int kind;
    public final String value;

    public LogFileFilter(String value, int kind) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final boolean accept(File file, String name) {
        int selected = this.kind;
        String argument = this.value;
        switch (selected) {
            case 0:
                return LogProvider.acceptNewest(argument, file, name);
            default:
                return GameActivity.isRunLogFile(argument, file, name);
        }
    }
}
