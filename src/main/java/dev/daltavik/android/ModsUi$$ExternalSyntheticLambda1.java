/*
 * Dialog button listener holding an activity and four untyped slots, whose id picks the handler a
 * click runs. Id 0 removes a mod pack through ModsUi.removeMod, 1 goes to AdvancedPage, 2 to
 * CheatsUi and 3 to ExitWatch, while 4 and any other id go to Folders. Each typed constructor
 * fixes its own id and places its arguments so the casts in onClick line up; the general
 * constructor leaves that pairing to its caller.
 */
package dev.daltavik.android;

import android.content.DialogInterface;
import android.widget.EditText;

import java.io.File;
import java.util.List;
import java.util.Map;

public final /* synthetic */ class ModsUi$$ExternalSyntheticLambda1 implements DialogInterface.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;
    public final /* synthetic */ MainActivity f$2;
    public final /* synthetic */ Object f$3;
    public final /* synthetic */ Object f$4;

    /**
     * The caller supplies the id. obj goes to f$0 and obj2 to f$1, and if their types differ from
     * what that id's branch casts to, the click throws ClassCastException.
     */
    public /* synthetic */ ModsUi$$ExternalSyntheticLambda1(int i, MainActivity mainActivity, Object obj, Object obj2, Object obj3, Object obj4) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$2 = mainActivity;
        this.f$1 = obj2;
        this.f$3 = obj3;
        this.f$4 = obj4;
    }

    /**
     * Id 0: f$0 is the packs root and f$1 the pack, the order in which removeMod takes them.
     */
    public /* synthetic */ ModsUi$$ExternalSyntheticLambda1(Game game, MainActivity mainActivity, File file, File file2, Runnable runnable) {
        this.$r8$classId = 0;
        this.f$0 = file;
        this.f$1 = file2;
        this.f$2 = mainActivity;
        this.f$3 = game;
        this.f$4 = runnable;
    }

    /**
     * Id 4: the string sits in f$4 and the game in f$3, matching the default branch's casts.
     */
    public /* synthetic */ ModsUi$$ExternalSyntheticLambda1(File file, File file2, MainActivity mainActivity, String str, Game game) {
        this.$r8$classId = 4;
        this.f$0 = file;
        this.f$1 = file2;
        this.f$2 = mainActivity;
        this.f$4 = str;
        this.f$3 = game;
    }

    /**
     * Id 2: the list is in f$1 and the file in f$0.
     */
    public /* synthetic */ ModsUi$$ExternalSyntheticLambda1(List list, MainActivity mainActivity, File file, Runnable runnable, Game game) {
        this.$r8$classId = 2;
        this.f$1 = list;
        this.f$2 = mainActivity;
        this.f$0 = file;
        this.f$4 = runnable;
        this.f$3 = game;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.$r8$classId) {
            case 0:
                ModsUi.removeMod((File) this.f$0, (File) this.f$1, this.f$2, (Game) this.f$3, (Runnable) this.f$4, dialogInterface, i);
                return;
            case 1:
                Lsfg$$ExternalSyntheticLambda0 lsfg$$ExternalSyntheticLambda0 = (Lsfg$$ExternalSyntheticLambda0) this.f$4;
                AdvancedPage.saveTypedValue((EditText) this.f$0, this.f$2, (AdvancedTable.Row) this.f$1, (String) this.f$3, lsfg$$ExternalSyntheticLambda0, dialogInterface, i);
                return;
            case 2:
                CheatsUi.onFilesRowClick((List) this.f$1, this.f$2, (File) this.f$0, (Runnable) this.f$4, (Game) this.f$3, dialogInterface, i);
                return;
            case 3:
                ExitWatch.onMeaningClick((LogDigest.Verdict) this.f$0, this.f$2, (FixFinder.Fix) this.f$1, (Map) this.f$3, (String) this.f$4, dialogInterface, i);
                return;
            default:
                Folders.onCopyAndUseClick((File) this.f$0, (File) this.f$1, this.f$2, (String) this.f$4, (Game) this.f$3, dialogInterface, i);
                return;
        }
    }
}
