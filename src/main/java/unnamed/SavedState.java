package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the saved view states: it keeps the parent's state and writes it first, so a subclass
 * appends its own fields after it.
 */
public abstract class SavedState implements Parcelable {
    public final Parcelable superState;

    public SavedState(Parcelable superState) {
        this.superState = superState;
    }

    public SavedState(Parcel parcel, ClassLoader classLoader) {
        // This must read in the order writeToParcel writes, with the parent state first.
        this.superState = parcel.readParcelable(classLoader);
    }

    @Override
    public int describeContents() {
        // Nothing in these states is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(this.superState, flags);
    }
}
