/*
 * A Runnable that stores a context and five values and, when run, passes them unchanged to
 * ReleaseImages.fetchAndDeliver, casting name, source and done back to
 * their types.
 */
package dev.daltavik.android;

import android.content.Context;

public final /* synthetic */ class DriverFetch$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ int classId;
    public final /* synthetic */ Context context;

    public /* synthetic */ DriverFetch$$ExternalSyntheticLambda0(Context context, String name, UpdateCheck.Source source, int index, String text, ReleaseImages.Done done) {
        // This constructor always sets classId to 1, and run's switch has only a default branch,
        // so every instance makes the same call.
        this.classId = 1;
        this.context = context;
        this.name = name;
        this.source = source;
        this.index = index;
        this.text = text;
        this.done = done;
    }

    /**
     * These fields are stored as Object, but the constructor only assigns values of the types run
     * casts them to, so those casts hold for instances built here.
     */
    public final Object name;
    public final String text;
    public final Object source;
    public final int index;
    public final Object done;

    @Override
    public final void run() {
        switch (this.classId) {
            default:
                ReleaseImages.fetchAndDeliver(this.context, (String) this.name, (UpdateCheck.Source) this.source, this.index, this.text, (ReleaseImages.Done) this.done);
                return;
        }
    }
}
