/*
 * An IntConsumer that picks its action from $r8$classId. Case 0 repeats capture's one-shot logic:
 * the first non-negative value sets the shared done flag, goes to the inner IntConsumer and
 * dismisses the dialog. Case 1 forwards to GameSettings, and any other value forwards to
 * SidePanel, with the stored objects cast per branch.
 */
package dev.daltavik.android;

import android.app.AlertDialog;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

public final /* synthetic */ class PadMapUi$$ExternalSyntheticLambda5 implements IntConsumer {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;
    public final /* synthetic */ Object f$2;

    @Override // java.util.function.IntConsumer
    public final void accept(int i) {
        switch (this.$r8$classId) {
            case 0: {
                // The array is shared with whoever built this object, so every holder sees the
                // flag once it is set.
                boolean[] done = (boolean[]) this.f$0;
                if (!done[0] && i >= 0) {
                    done[0] = true;
                    ((IntConsumer) this.f$1).accept(i);
                    ((AlertDialog) this.f$2).dismiss();
                }
                return;
            }
            case 1:
                GameSettings.pickRenderOutput((Consumer) this.f$0, (String[]) this.f$1, (Profile.Render) this.f$2, i);
                return;
            default:
                SidePanel.applyAdvancedChoice((SidePanel) this.f$0, (List) this.f$1, (AdvancedTable.Row) this.f$2, i);
                return;
        }
    }

    /**
     * The id comes last here, after the three stored objects.
     */
    public /* synthetic */ PadMapUi$$ExternalSyntheticLambda5(Object obj, Object obj2, Object obj3, int i) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$1 = obj2;
        this.f$2 = obj3;
    }
}
