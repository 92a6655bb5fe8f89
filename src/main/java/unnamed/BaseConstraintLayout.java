/*
 * Abstract ConstraintLayout base that also implements ViewStateOwner and exposes an INITIAL_STATE
 * constant of zero, set in a static initializer.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

public abstract class BaseConstraintLayout extends ConstraintLayout implements ViewStateOwner {
    public static final int INITIAL_STATE;

    static {
        INITIAL_STATE = 0;
    }

    protected BaseConstraintLayout() {
        super((Context) null, (AttributeSet) null);
    }
}
