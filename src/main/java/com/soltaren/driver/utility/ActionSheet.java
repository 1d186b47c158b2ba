/*
 * A bottom sheet of buttons built in code as a fragment: the Builder stores titles and the
 * outside-touch flag in an arguments Bundle, and show adds the fragment over android.R.id.content.
 * onCreateView reads those arguments and tags each button with its index, -1 for cancel, while the
 * dimmed root is tagged -2. onClick routes by tag, and every accepted click goes through
 * dismiss(boolean), which removes the fragment once and tells the listener whether it was a
 * cancel.
 */
package com.soltaren.driver.utility;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A list of buttons at the bottom of the screen, over a dimmed background, with a cancel button
 * last. Other buttons report their index; any button closes the sheet.
 */
public class ActionSheet extends Fragment implements View.OnClickListener {

    public interface ActionSheetListener {
        void onDismiss(ActionSheet actionSheet, boolean isCancel);

        void onOtherButtonClick(ActionSheet actionSheet, int index);
    }

    private static final String ARG_CANCEL_TITLE = "cancelTitle";
    private static final String ARG_OTHER_TITLES = "otherTitles";
    private static final String ARG_CANCELABLE_ON_TOUCH_OUTSIDE = "cancelableOnTouchOutside";
    /**
     * Negative tags mark the targets without an index, so onClick can treat every tag of 0 or more
     * as another button.
     */
    private static final int TAG_CANCEL = -1;
    private static final int TAG_OUTSIDE = -2;

    /**
     * Set by Builder.show rather than kept in the arguments Bundle, like the listener below.
     */
    private FragmentManager fragmentManager;
    private ActionSheetListener listener;
    /**
     * Stops a second removal and a second onDismiss, e.g. a button tap followed by a call to
     * dismiss().
     */
    private boolean dismissed;

    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(fragmentManager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        FrameLayout root = new FrameLayout(context);
        // Half-transparent black (alpha 0x80) dims the screen under the sheet; the root's click
        // listener is how a touch outside the panel is detected.
        root.setBackgroundColor(0x80000000);
        root.setTag(TAG_OUTSIDE);
        root.setOnClickListener(this);

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        // Clickable so taps on the panel's gaps are consumed here and do not reach the root as an
        // outside touch.
        panel.setClickable(true);
        String[] titles = getArguments().getStringArray(ARG_OTHER_TITLES);
        // Runs one past the last title: indexes 0 to length-1 are the other buttons, and the extra
        // pass adds cancel last. With two titles, the buttons get tags 0, 1 and -1.
        for (int i = 0; i <= titles.length; i++) {
            Button button = new Button(context);
            button.setText(i < titles.length ? titles[i] : getArguments().getString(ARG_CANCEL_TITLE));
            button.setTag(i < titles.length ? i : TAG_CANCEL);
            button.setOnClickListener(this);
            panel.addView(button);
        }
        root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        return root;
    }

    @Override
    public void onClick(View view) {
        // The root and every button get an Integer tag in onCreateView, so this cast holds for
        // each view this listener is on.
        int index = (Integer) view.getTag();
        // With outside-cancel off, a tap on the dimmed area is ignored and the sheet stays open.
        if (index == TAG_OUTSIDE && !getArguments().getBoolean(ARG_CANCELABLE_ON_TOUCH_OUTSIDE)) {
            return;
        }
        if (index >= 0) {
            listener.onOtherButtonClick(this, index);
        }
        // Negative tags (cancel or outside) dismiss as a cancel; for another button,
        // onOtherButtonClick runs first, then onDismiss with isCancel false.
        dismiss(index < 0);
    }

    /**
     * Closes the sheet as a cancel; does nothing once it is closed.
     */
    public void dismiss() {
        dismiss(true);
    }

    private void dismiss(boolean isCancel) {
        if (dismissed) {
            return;
        }
        dismissed = true;
        // commitAllowingStateLoss lets the removal go through even after the activity has saved
        // its state, where commit would throw.
        fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss();
        if (listener != null) {
            listener.onDismiss(this, isCancel);
        }
    }

    /**
     * Collects settings before the fragment exists; args becomes the sheet's arguments in show.
     */
    public static class Builder {

        private final FragmentManager fragmentManager;
        private final Bundle args = new Bundle();
        private ActionSheetListener listener;

        private Builder(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public Builder setCancelButtonTitle(String title) {
            args.putString(ARG_CANCEL_TITLE, title);
            return this;
        }

        public Builder setOtherButtonTitles(String... titles) {
            args.putStringArray(ARG_OTHER_TITLES, titles);
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            args.putBoolean(ARG_CANCELABLE_ON_TOUCH_OUTSIDE, cancelable);
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Adds the sheet over the activity's content and returns it.
         */
        public ActionSheet show() {
            ActionSheet actionSheet = new ActionSheet();
            actionSheet.setArguments(args);
            actionSheet.fragmentManager = fragmentManager;
            actionSheet.listener = listener;
            // A plain commit, so show must be called before the activity saves its state; every
            // sheet is added with the same tag, "actionSheet".
            fragmentManager.beginTransaction().add(android.R.id.content, actionSheet, "actionSheet").commit();
            return actionSheet;
        }
    }
}
