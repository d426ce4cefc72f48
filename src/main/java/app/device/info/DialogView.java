/*
 * Builds its layout each time show is called, from fields set beforehand: a spinner, then the
 * title line when showPrimary is set and the package-name line when showSecondary is set.
 */
package app.device.info;

import android.app.Activity;
import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The progress dialog of a session, built in code: a spinner and, when asked for, the two optional lines.
 */
public class DialogView extends Dialog {

    public boolean showPrimary;
    public boolean showSecondary;
    public boolean cancelable;
    public String titleText;
    /**
     * Style 2 selects a horizontal bar; any other value gives the round spinner.
     */
    public int style;

    public DialogView(Activity host) {
        super(host);
    }

    public void setStyle(int style) {
        this.style = style;
    }

    @Override
    public void show() {
        setCancelable(cancelable);
        setTitle(titleText);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        ProgressBar progress = new ProgressBar(getContext(), null,
                style == 2 ? android.R.attr.progressBarStyleHorizontal : android.R.attr.progressBarStyle);
        progress.setIndeterminate(true);
        layout.addView(progress);
        if (showPrimary) {
            layout.addView(line(titleText));
        }
        if (showSecondary) {
            layout.addView(line(getContext().getPackageName()));
        }
        // The content view is rebuilt on every show, so fields changed in between take effect the
        // next time the dialog opens.
        setContentView(layout);
        super.show();
    }

    private TextView line(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        return view;
    }
}
