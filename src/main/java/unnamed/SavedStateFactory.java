package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator of the saved states; kind says which one (4: BooleanSavedState).
 */
public final class SavedStateFactory implements Parcelable.ClassLoaderCreator {
    public final int kind;

    public SavedStateFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object createFromParcel(Parcel parcel, ClassLoader classLoader) {
        // Only kind 4 is known. Any other kind throws rather than returning null.
        if (this.kind == 4) {
            return new BooleanSavedState(parcel, classLoader);
        }
        throw new IllegalStateException("unknown saved state kind " + this.kind);
    }

    // With no loader given, the app's own, so that a parent state of an app class can be read
    @Override
    public final Object createFromParcel(Parcel parcel) {
        return createFromParcel(parcel, SavedStateFactory.class.getClassLoader());
    }

    @Override
    public final Object[] newArray(int size) {
        if (this.kind == 4) {
            // Same kind check as createFromParcel, so the array type matches the created objects.
            return new BooleanSavedState[size];
        }
        throw new IllegalStateException("unknown saved state kind " + this.kind);
    }
}
