/*
 * Snapshots a BackStackRecord that was added to the back stack into flat arrays and plain values
 * that can be written to a Parcel, and later rebuilds an equivalent record. The record constructor
 * flattens each op into six ints of opCodes plus one fragment key and two lifecycle ordinals.
 * writeToParcel and the Parcel constructor move every field in one fixed order. instantiate
 * creates a fresh record, restoreTo refills its ops and record-wide fields, and the stored keys
 * are then turned back into live fragments through the FragmentManagerCompat.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Objects;

public final class BackStackState implements Parcelable {

    /**
     * Raw Creator; createFromParcel hands the parcel to the Parcel constructor, so reading follows
     * writeToParcel's field order.
     */
    public static final Parcelable.Creator<BackStackState> CREATOR = new Parcelable.Creator() {
        @Override
        public BackStackState createFromParcel(Parcel parcel) {
            return new BackStackState(parcel);
        }

        @Override
        public BackStackState[] newArray(int i) {
            return new BackStackState[i];
        }
    };

    /**
     * One entry per op at the op's own index; holds the fragment's r value, or null for an op
     * without a fragment, and instantiate later passes each non-null entry to findActiveFragment.
     */
    public final ArrayList fragmentWhos;
    /**
     * Ordinals of each op's oldMaxState, and of currentMaxState in the next array, indexed by op
     * and turned back with values()[ordinal], so the enum's constant order must be the same when
     * saving and restoring.
     */
    public final int[] oldLifecycleStates;
    public final int[] newLifecycleStates;
    public final int transition;
    public final String name;
    public final int index;
    public final int breadCrumbTitleRes;
    public final CharSequence breadCrumbTitleText;
    public final int breadCrumbShortTitleRes;
    public final CharSequence breadCrumbShortTitleText;
    /**
     * Assigned by reference from the record, so the snapshot shares the same list objects; they
     * are written with writeStringList.
     */
    public final ArrayList sharedElementSourceNames;
    public final ArrayList sharedElementTargetNames;
    public final boolean reorderingAllowed;


    /**
     * A record whose addToBackStack flag is false is rejected with IllegalStateException, so only
     * back stack records become state objects.
     */
    public BackStackState(BackStackRecord backStackRecord) {
        int size = backStackRecord.ops.size();
        this.opCodes = new int[size * 6];
        if (!backStackRecord.addToBackStack) {
            throw new IllegalStateException("Not on back stack");
        }
        this.fragmentWhos = new ArrayList(size);
        this.oldLifecycleStates = new int[size];
        this.newLifecycleStates = new int[size];
        int pos = 0;
        // pos advances by 6 per op; with two ops opCodes has 12 slots, and op 1 writes cmd at 6,
        // the flag at 7, enterAnim at 8, exitAnim at 9, popEnterAnim at 10 and popExitAnim at 11.
        for (int opIndex = 0; opIndex < size; opIndex++) {
            FragmentTransactionCompat.FragmentOp fragmentOp = (FragmentTransactionCompat.FragmentOp) backStackRecord.ops.get(opIndex);
            int next = pos + 1;
            this.opCodes[pos] = fragmentOp.cmd;
            Fragment fragment = fragmentOp.fragment;
            this.fragmentWhos.add(fragment != null ? fragment.r : null);
            int[] codes = this.opCodes;
            // The boolean is stored as 1 or 0; restoreTo reads any nonzero value back as true.
            codes[next] = fragmentOp.fromExpandedOp ? 1 : 0;
            codes[pos + 2] = fragmentOp.enterAnim;
            codes[pos + 3] = fragmentOp.exitAnim;
            int last = pos + 5;
            codes[pos + 4] = fragmentOp.popEnterAnim;
            pos += 6;
            codes[last] = fragmentOp.popExitAnim;
            this.oldLifecycleStates[opIndex] = fragmentOp.oldMaxState.ordinal();
            this.newLifecycleStates[opIndex] = fragmentOp.currentMaxState.ordinal();
        }
        this.transition = backStackRecord.transition;
        this.name = backStackRecord.name;
        this.index = backStackRecord.index;
        this.breadCrumbTitleRes = backStackRecord.breadCrumbTitleRes;
        this.breadCrumbTitleText = backStackRecord.breadCrumbTitleText;
        this.breadCrumbShortTitleRes = backStackRecord.breadCrumbShortTitleRes;
        this.breadCrumbShortTitleText = backStackRecord.breadCrumbShortTitleText;
        this.sharedElementSourceNames = backStackRecord.sharedElementSourceNames;
        this.sharedElementTargetNames = backStackRecord.sharedElementTargetNames;
        this.reorderingAllowed = backStackRecord.reorderingAllowed;
    }

    // Six ints per op: command, expanded flag and the four animations
    public final int[] opCodes;

    /**
     * Walks opCodes six ints at a time while opIndex follows the matching lifecycle entries,
     * building one op per group. Once pos reaches the array length it copies the record-wide
     * fields and returns. Fragments and index are left for instantiate to fill.
     */
    public final void restoreTo(BackStackRecord backStackRecord) {
        int opIndex = 0;
        int pos = 0;
        while (true) {
            int[] codes = this.opCodes;
            if (pos < codes.length) {
                boolean fromExpandedOp = true;
                FragmentTransactionCompat.FragmentOp fragmentOp = new FragmentTransactionCompat.FragmentOp();
                int next = pos + 1;
                fragmentOp.cmd = codes[pos];
                if (FragmentManagerCompat.isLoggingEnabled(2)) {
                    Objects.toString(backStackRecord);
                    int flag = this.opCodes[next];
                }
                // An ordinal outside the enum's range makes this lookup throw
                // ArrayIndexOutOfBoundsException.
                fragmentOp.oldMaxState = androidx.lifecycle.d.b.values()[this.oldLifecycleStates[opIndex]];
                fragmentOp.currentMaxState = androidx.lifecycle.d.b.values()[this.newLifecycleStates[opIndex]];
                int[] currentCodes = this.opCodes;
                int enterIndex = pos + 2;
                if (currentCodes[next] == 0) {
                    fromExpandedOp = false;
                }
                fragmentOp.fromExpandedOp = fromExpandedOp;
                int enterAnim = fragmentOp.enterAnim = currentCodes[enterIndex];
                int exitAnim = fragmentOp.exitAnim = currentCodes[pos + 3];
                int popExitIndex = pos + 5;
                int popEnterAnim = fragmentOp.popEnterAnim = currentCodes[pos + 4];
                pos += 6;
                int popExitAnim = fragmentOp.popExitAnim = currentCodes[popExitIndex];
                // These record fields are overwritten on every op, so after the loop they hold the
                // last op's four animations.
                backStackRecord.enterAnim = enterAnim;
                backStackRecord.exitAnim = exitAnim;
                backStackRecord.popEnterAnim = popEnterAnim;
                backStackRecord.popExitAnim = popExitAnim;
                backStackRecord.addOp(fragmentOp);
                opIndex++;
            } else {
                backStackRecord.transition = this.transition;
                backStackRecord.name = this.name;
                // Set to true unconditionally, matching the constructor's rule that only back
                // stack records are saved.
                backStackRecord.addToBackStack = true;
                backStackRecord.breadCrumbTitleRes = this.breadCrumbTitleRes;
                backStackRecord.breadCrumbTitleText = this.breadCrumbTitleText;
                backStackRecord.breadCrumbShortTitleRes = this.breadCrumbShortTitleRes;
                backStackRecord.breadCrumbShortTitleText = this.breadCrumbShortTitleText;
                backStackRecord.sharedElementSourceNames = this.sharedElementSourceNames;
                backStackRecord.sharedElementTargetNames = this.sharedElementTargetNames;
                backStackRecord.reorderingAllowed = this.reorderingAllowed;
                return;
            }
        }
    }

    /**
     * Order matters here: restoreTo must create the ops first so that fragment key i can be
     * attached to op i, and the index comes from the saved state. A null key leaves that op
     * without a fragment. The record's back stack nesting is raised by one before it is returned.
     */
    public BackStackRecord instantiate(FragmentManagerCompat fragmentManagerImpl) {
        BackStackRecord backStackRecord = new BackStackRecord(fragmentManagerImpl);
        this.restoreTo(backStackRecord);
        backStackRecord.index = this.index;
        for (int i = 0; i < this.fragmentWhos.size(); i++) {
            String str = (String) this.fragmentWhos.get(i);
            if (str != null) {
                ((FragmentTransactionCompat.FragmentOp) backStackRecord.ops.get(i)).fragment = fragmentManagerImpl.findActiveFragment(str);
            }
        }
        backStackRecord.bumpBackStackNesting(1);
        return backStackRecord;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeIntArray(this.opCodes);
        parcel.writeStringList(this.fragmentWhos);
        parcel.writeIntArray(this.oldLifecycleStates);
        parcel.writeIntArray(this.newLifecycleStates);
        parcel.writeInt(this.transition);
        parcel.writeString(this.name);
        parcel.writeInt(this.index);
        parcel.writeInt(this.breadCrumbTitleRes);
        // The CharSequence titles go through TextUtils.writeToParcel, and the constructor reads
        // them back with TextUtils.CHAR_SEQUENCE_CREATOR.
        TextUtils.writeToParcel(this.breadCrumbTitleText, parcel, 0);
        parcel.writeInt(this.breadCrumbShortTitleRes);
        TextUtils.writeToParcel(this.breadCrumbShortTitleText, parcel, 0);
        parcel.writeStringList(this.sharedElementSourceNames);
        parcel.writeStringList(this.sharedElementTargetNames);
        // The boolean travels as an int of 1 or 0, and the reader treats any nonzero value as
        // true.
        parcel.writeInt(this.reorderingAllowed ? 1 : 0);
    }

    /**
     * Reads the fields in writeToParcel's order. A null array or list written by writeIntArray or
     * writeStringList comes back as null from createIntArray or createStringArrayList.
     */
    public BackStackState(Parcel parcel) {
        this.opCodes = parcel.createIntArray();
        this.fragmentWhos = parcel.createStringArrayList();
        this.oldLifecycleStates = parcel.createIntArray();
        this.newLifecycleStates = parcel.createIntArray();
        this.transition = parcel.readInt();
        this.name = parcel.readString();
        this.index = parcel.readInt();
        this.breadCrumbTitleRes = parcel.readInt();
        Parcelable.Creator creator = TextUtils.CHAR_SEQUENCE_CREATOR;
        this.breadCrumbTitleText = (CharSequence) creator.createFromParcel(parcel);
        this.breadCrumbShortTitleRes = parcel.readInt();
        this.breadCrumbShortTitleText = (CharSequence) creator.createFromParcel(parcel);
        this.sharedElementSourceNames = parcel.createStringArrayList();
        this.sharedElementTargetNames = parcel.createStringArrayList();
        this.reorderingAllowed = parcel.readInt() != 0;
    }
}
