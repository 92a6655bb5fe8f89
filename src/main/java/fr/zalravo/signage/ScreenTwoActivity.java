/*
 * Shows a full-screen coloured panel titled "ÉCRAN 2", with a technique label, and reports whether
 * the activity opened on the display id it was launched for. The colour, label and target display
 * come from intent extras. The live instance is published in a static field while it exists.
 */
package fr.zalravo.signage;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.BaseActivity;

public final class ScreenTwoActivity extends BaseActivity {

    /**
     * Set in onCreate; onDestroy clears it only if it still points to this instance, so a newer
     * instance is not dropped.
     */
    public static ScreenTwoActivity current;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;

        // -1 when no target was passed.
        int targetDisplayId = this.getIntent().getIntExtra("displayId", -1);
        int color = this.getIntent().getIntExtra("color", Color.parseColor("#1F5FAF"));

        int actualDisplayId;
        // API 30+ asks the activity for its display, which can be null (reported as -1); older
        // levels read the window manager's default display.
        if (Build.VERSION.SDK_INT >= 30) {
            Display display = getDisplay();
            if (display != null) {
                actualDisplayId = display.getDisplayId();
            } else
                actualDisplayId = -1;
        } else {
            actualDisplayId = getWindowManager().getDefaultDisplay().getDisplayId();
        }
        // E.g. target 2 and actual 0 gives false and the red "wrong screen" line.
        boolean onTargetDisplay = targetDisplayId == actualDisplayId;

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(color);
        layout.setPadding(40, 40, 40, 40);

        // Title
        TextView title = new TextView(layout.getContext());
        title.setText("ÉCRAN 2");
        title.setTextColor(Color.WHITE);
        title.setTextSize(64);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        layout.addView(title);

        String tech = this.getIntent().getStringExtra("tech");
        // Falls back to a default label when the extra is absent.
        if (tech == null) tech = "2 · Activity";
        TextView techView = new TextView(layout.getContext());
        techView.setText(tech);
        techView.setTextColor(Color.WHITE);
        techView.setTextSize(22);
        techView.setGravity(Gravity.CENTER);
        techView.setPadding(0, 16, 0, 0);
        layout.addView(techView);

        TextView statusView = new TextView(layout.getContext());
        statusView.setText("display cible=" + targetDisplayId + "  réel=" + actualDisplayId
                + (onTargetDisplay ? "  ✓ bon écran" : "  ✗ atterri sur le mauvais écran"));
        // Light green when on the target display, light red otherwise.
        statusView.setTextColor(Color.parseColor(onTargetDisplay ? "#CFFFE0" : "#FFD7D7"));
        statusView.setTextSize(16);
        statusView.setGravity(Gravity.CENTER);
        statusView.setPadding(0, 24, 0, 0);
        layout.addView(statusView);
        this.setContentView(layout);
    }

    @Override
    public final void onDestroy() {
        if (current == this) current = null;
        super.onDestroy();
    }

}
