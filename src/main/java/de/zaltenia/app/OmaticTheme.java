/*
 * Builds the app's look in code around one Context: a fixed palette, three typefaces loaded from
 * assets, and dp scaling from display density. Some helpers create and attach new views (card,
 * brand); others restyle views the caller already holds (label, field, button, dialog). All of
 * them draw backgrounds from one rounded-rectangle factory, and the dialog helper reuses the
 * button styling and a recursive pass over the view tree.
 */
package de.zaltenia.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class OmaticTheme {
    public static final int INK = Color.rgb(32, 33, 36);
    public static final int PAPER = Color.rgb(247, 243, 236);
    public static final int PAPER_STRONG = Color.rgb(255, 253, 248);
    public static final int MUTED = Color.rgb(111, 106, 97);
    public static final int LINE = Color.rgb(217, 210, 199);
    public static final int ACCENT = Color.rgb(242, 201, 76);

    public final Typeface body;
    public final Typeface bold;
    public final Typeface display;
    private final Context context;

    public OmaticTheme(Context context) {
        this.context = context;
        // The fonts are loaded once per instance here, so the three asset files must exist or
        // construction fails.
        body = Typeface.createFromAsset(context.getAssets(), "fonts/dm_sans_regular.ttf");
        bold = Typeface.createFromAsset(context.getAssets(), "fonts/dm_sans_bold.ttf");
        display = Typeface.createFromAsset(context.getAssets(), "fonts/space_grotesk_bold.ttf");
    }

    /**
     * Multiplies by display density and rounds, so at density 2.75 dp(24) gives 66 px and dp(1)
     * gives 3 px.
     */
    public int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Radius and stroke width are in dp. A stroke width of 0 or less leaves the shape without an
     * outline, and the stroke color is then ignored.
     */
    private GradientDrawable shape(int fill, int radius, int stroke, int strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        if (strokeWidth > 0) {
            drawable.setStroke(dp(strokeWidth), stroke);
        }
        return drawable;
    }

    /**
     * Appends a vertical card to the end of parent, with full width, wrapped height and a 16 dp
     * top gap, and returns it for the caller to fill.
     */
    public LinearLayout card(LinearLayout parent) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(shape(PAPER_STRONG, 22, LINE, 1));
        int pad = dp(24);
        card.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(16);
        parent.addView(card, params);
        return card;
    }

    public void label(TextView view) {
        view.setTextColor(MUTED);
        view.setTypeface(bold);
        view.setTextSize(12);
        view.setLetterSpacing(0.11666667f);
        view.setPadding(0, dp(10), 0, dp(6));
    }

    public void field(EditText view) {
        view.setTypeface(body);
        view.setTextSize(16);
        view.setTextColor(INK);
        view.setHintTextColor(MUTED);
        view.setHighlightColor(0x66f2c94c);
        view.setPadding(dp(16), dp(12), dp(16), dp(12));
        view.setMinHeight(dp(48));
        // Focused is added first because a state list uses the first entry that matches; the empty
        // state set matches everything and must stay last.
        StateListDrawable state = new StateListDrawable();
        state.addState(new int[]{android.R.attr.state_focused}, shape(PAPER_STRONG, 10, ACCENT, 2));
        state.addState(new int[0], shape(PAPER_STRONG, 10, LINE, 1));
        view.setBackground(state);
        // Clearing the tint stops any background tint from recoloring the custom drawable.
        view.setBackgroundTintList(null);
    }

    public void button(Button button, boolean primary) {
        button.setTypeface(bold);
        button.setTextSize(14);
        button.setAllCaps(false);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setPadding(dp(20), 0, dp(20), 0);
        // With no state list animator and zero elevation, the button stays flat and casts no
        // shadow.
        button.setStateListAnimator(null);
        button.setElevation(0);

        // A negative attribute means "not enabled", so this row matches disabled buttons; it comes
        // before the catch-all so disabled text shows MUTED.
        int[] disabled = {-android.R.attr.state_enabled};
        int[][] states = {disabled, new int[0]};
        int[] colors = {MUTED, primary ? PAPER_STRONG : INK};
        button.setTextColor(new ColorStateList(states, colors));

        StateListDrawable state = new StateListDrawable();
        int fill = primary ? INK : PAPER_STRONG;
        // Disabled is listed first so a disabled button never shows the focus ring. A 999 dp
        // radius is larger than any button height, which gives fully rounded ends.
        state.addState(disabled, shape(PAPER, 999, LINE, 1));
        state.addState(new int[]{android.R.attr.state_focused}, shape(fill, 999, ACCENT, 2));
        state.addState(new int[0], shape(fill, 999, primary ? INK : LINE, 1));
        // The third drawable is the ripple mask; an opaque white pill keeps the ripple inside the
        // button's rounded outline.
        RippleDrawable drawable = new RippleDrawable(
                ColorStateList.valueOf(0x40f2c94c),
                state,
                shape(Color.WHITE, 999, Color.WHITE, 0));
        button.setBackground(drawable);
        button.setBackgroundTintList(null);
    }

    public void brand(LinearLayout parent) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(2), 0, dp(8));
        parent.addView(row);
        row.addView(new View(context) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                canvas.save();
                // The icon is drawn in a 28×28 unit space scaled to the view, so at 32 dp each
                // unit is 32/28 dp; save and restore keep this scale from reaching later drawing.
                canvas.scale(getWidth() / 28f, getHeight() / 28f);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(ACCENT);
                canvas.drawRoundRect(0, 0, 28, 28, 7.84f, 7.84f, paint);
                paint.setColor(INK);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3);
                paint.setStrokeCap(Paint.Cap.ROUND);
                canvas.drawLine(9, 19, 17, 11, paint);
                canvas.drawArc(15, 5, 23, 13, 25, 270, false, paint);
                canvas.drawCircle(8, 20, 2, paint);
                canvas.restore();
            }
        }, new LinearLayout.LayoutParams(dp(32), dp(32)));

        TextView title = new TextView(context);
        title.setText("label-o-matic");
        title.setTypeface(display);
        title.setTextColor(INK);
        title.setTextSize(24);
        title.setLetterSpacing(-0.025f);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.leftMargin = dp(10);
        row.addView(title, titleParams);

        TextView subtitle = new TextView(context);
        subtitle.setText("10 × 15 cm hochkant · 203 dpi");
        subtitle.setTypeface(body);
        subtitle.setTextSize(13);
        subtitle.setTextColor(MUTED);
        parent.addView(subtitle);
    }

    /**
     * Restyles an existing dialog in three steps: window background and padding, then every text
     * view set to body font and ink, then the title and buttons. The title and each button are
     * looked up and skipped when null, so only the ones that already exist are styled.
     */
    public void dialog(AlertDialog dialog) {
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(shape(PAPER_STRONG, 22, LINE, 1));
            dialog.getWindow().getDecorView().setPadding(dp(10), dp(10), dp(10), dp(10));
            // This pass must run first because Button is a TextView; the later title and button
            // styling must override the body font and ink it applies.
            styleTree(dialog.getWindow().getDecorView());
        }
        // The title id is looked up by name in the platform package; if no view is found, the
        // title keeps the tree styling.
        TextView title = dialog.findViewById(context.getResources().getIdentifier("alertTitle", "id", "android"));
        if (title != null) {
            title.setTypeface(display);
            title.setTextColor(INK);
            title.setTextSize(20);
        }
        int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        for (int button : buttons) {
            Button actual = dialog.getButton(button);
            if (actual != null) {
                // Only the positive button gets the filled primary style; the negative and neutral
                // buttons get the outlined one.
                button(actual, button == AlertDialog.BUTTON_POSITIVE);
            }
        }
    }

    /**
     * Walks the tree depth first and sets every TextView, including buttons and edit fields, to
     * the body font and ink.
     */
    private void styleTree(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setTypeface(body);
            text.setTextColor(INK);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) styleTree(group.getChildAt(i));
        }
    }
}
