package com.briveFen.app;

import android.app.Activity;
import android.widget.TextView;

/**
 * The six LCD lines of the main layout, and whether the LCD is in control mode (swipes send keys).
 */
public class LcdPanel {
    TextView line2View;
    TextView line3View;
    TextView line4View;
    TextView line5View;
    TextView line6View;
    TextView line7View;
    /**
     * Set by a double click on the LCD; resetDisplay clears it and leaves the text, while
     * clearDisplay does the reverse.
     */
    Boolean controlOn = false;

    /**
     * Must be built after setContentView, or every line view is null.
     */
    public LcdPanel(Activity activity) {
        line2View = activity.findViewById(R.id.line2);
        line3View = activity.findViewById(R.id.line3);
        line4View = activity.findViewById(R.id.line4);
        line5View = activity.findViewById(R.id.line5);
        line6View = activity.findViewById(R.id.line6);
        line7View = activity.findViewById(R.id.line7);
    }

    public void clearDisplay() {
        for (TextView line : new TextView[] { line2View, line3View, line4View, line5View, line6View, line7View }) {
            line.setText("");
        }
    }

    public void resetDisplay() {
        controlOn = false;
    }
}
