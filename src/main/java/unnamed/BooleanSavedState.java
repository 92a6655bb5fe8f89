/*
 * Saved view state that carries one boolean on top of the parent state, written to the parcel as
 * an int after the superclass data.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class BooleanSavedState extends SavedState {
    public static final Parcelable.Creator<BooleanSavedState> CREATOR = new SavedStateFactory(4);
    public boolean flagValue;

    public BooleanSavedState(Parcel parcel, ClassLoader classLoader) {
        super(parcel, classLoader);
        boolean z = true;
        if (classLoader == null) {
            BooleanSavedState.class.getClassLoader();
        }
        // Only an int of exactly 1 reads as true, and 0 or any other value gives false, which
        // matches the 1/0 encoding in writeToParcel.
        if (parcel.readInt() != 1) {
            z = false;
        }
        this.flagValue = z;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeInt(this.flagValue ? 1 : 0);
    }

    public BooleanSavedState(Parcelable parcelable) {
        super(parcelable);
    }
}
