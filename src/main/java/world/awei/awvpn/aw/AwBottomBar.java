/*
 * Builds a bottom navigation bar at runtime. Each addTab call inflates one item into a horizontal
 * container, and selection is tracked by its index in tabs, whose order matches insertion. A click
 * on an unselected tab restyles the old and new tabs and then notifies the listener, while a
 * direct selectTab call restyles without notifying. The selected tab gets an inset neumorphic
 * background and, when animated, its icon tint and label colour cross-fade over 320 ms while the
 * icon pops back from a smaller scale.
 */
package world.awei.awvpn.aw;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.InsetDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import java.util.ArrayList;
import java.util.List;

import unnamed.NeumorphicDrawable;
import unnamed.UiUtils;

import world.awei.awvpn.R;

public class AwBottomBar extends FrameLayout {
    public interface OnTabSelectedListener {
        void onTabSelected(int index);
    }

    public final LinearLayout tabContainer;
    public final List<View> tabs=new ArrayList<>();
    /**
     * -1 means nothing is selected yet; the first selectTab then styles without animation because
     * there is no previous tab.
     */
    public int selectedIndex=-1;
    public OnTabSelectedListener tabListener;
    /**
     * These colours are resolved once in the constructor, so later theme changes are not picked
     * up.
     */
    public final int accentColor, accentLightColor, textColor;

    public AwBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        accentColor = ContextCompat.getColor(context, R.color.aw_accent);
        accentLightColor = ContextCompat.getColor(context, R.color.aw_accent_light);
        textColor = ContextCompat.getColor(context, R.color.aw_text2);

        // Clipping is turned off here and on the container so the overshooting icon scale can draw
        // past the child bounds.
        setClipChildren(false);
        setClipToPadding(false);
        setPadding(0, 0, 0, 0);
        setBackground(NeumorphicDrawable.createNav(context));

        // tab 容器
        tabContainer = new LinearLayout(context);
        tabContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabContainer.setClipChildren(false);
        tabContainer.setClipToPadding(false);
        addView(tabContainer, new LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        ));
    }

    public void addTab(int iconRes, int labelRes) {
        // attachToRoot is false so the container's layout params are used, while the view is added
        // explicitly below after being recorded in tabs.
        View tab = LayoutInflater.from(getContext())
            .inflate(R.layout.aw_item_tab, tabContainer, false);
        ImageView icon = tab.findViewById(R.id.tab_icon);
        icon.setImageResource(iconRes);
        // Every new tab starts in the unselected colours; selectTab must be called to highlight
        // one.
        ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(textColor));
        TextView label = tab.findViewById(R.id.tab_label);
        label.setText(labelRes);
        label.setTextColor(textColor);
        tab.setContentDescription(getContext().getString(labelRes));

        // Captured before the add, so it equals this tab's position in tabs; nothing removes tabs,
        // which keeps these indexes valid.
        final int idx = tabs.size();
        tab.setOnClickListener(v -> onTabClicked(idx, v));
        tabs.add(tab);
        tabContainer.addView(tab);
    }

    public final void onTabClicked(int index, View v) {
        // A click on the current tab is ignored, so the listener fires only on a real change.
        if(index == selectedIndex) return;
        selectTab(index, true);
        if(tabListener != null) {
            tabListener.onTabSelected(index);
        }
    }

    public void selectTab(int index, boolean animate) {
        // Out-of-range and repeated indexes return silently without restyling.
        if(index < 0 || index >= tabs.size() || index == selectedIndex) return;
        int prev = selectedIndex;
        selectedIndex = index;
        for(int i = 0; i < tabs.size(); i++) {
            boolean selected = i == index;
            // Only the new and previous tabs are restyled, since every other tab is already in the
            // unselected style.
            if(!selected && i != prev) continue;
            View tab = tabs.get(i);
            // Even when animation is requested, the first selection (prev is -1) is applied
            // instantly.
            styleTab(tab, selected, animate && prev >= 0);
        }
    }

    public final void styleTab(View tab, boolean selected, boolean animated) {
        ImageView icon = tab.findViewById(R.id.tab_icon);
        TextView label = tab.findViewById(R.id.tab_label);

        if(selected) {
            int inset = UiUtils.dpToPx(getContext(), 4);
            InsetDrawable bg = new InsetDrawable(
                NeumorphicDrawable.createActiveNav(getContext()),
                inset, inset, inset, inset);
            tab.setBackground(bg);
        } else tab.setBackground(null);

        tab.setSelected(selected);
        label.setTypeface(null, selected ?
            Typeface.BOLD : Typeface.NORMAL);

        // The pairs reverse with the selection. Selecting fades the icon from textColor to
        // accentColor and the label to accentLightColor, and deselecting runs the same colours
        // back.
        int fromIconColor = selected ? textColor : accentColor;
        int toIconColor = selected ? accentColor : textColor;
        int fromLabelColor = selected ? textColor : accentLightColor;
        int toLabelColor = selected ? accentLightColor : textColor;

        if(!animated) {
            ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(toIconColor));
            label.setTextColor(toLabelColor);
        } else {
            // One animator drives a 0-to-1 fraction, and its listener maps that fraction to both
            // the icon and label colours.
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            ArgbEvaluator evaluator = new ArgbEvaluator();
            animator.addUpdateListener(a -> updateTabColors(icon, evaluator,
                fromIconColor, toIconColor,
                label, fromLabelColor, toLabelColor, a));
            animator.setDuration(320);
            animator.start();

            if(selected) {
                // The icon snaps to 70% scale and springs back; OvershootInterpolator with tension
                // 3 pushes it briefly past full size before settling.
                icon.setScaleX(0.7f);
                icon.setScaleY(0.7f);
                icon.animate()
                    .scaleX(1f).scaleY(1f)
                    .setInterpolator(new OvershootInterpolator(3f))
                    .setDuration(400)
                    .start();
            }
        }
    }

    public static void updateTabColors(ImageView icon, ArgbEvaluator evaluator,
                                        int fromIconColor, int toIconColor,
                                        TextView label, int fromLabelColor, int toLabelColor,
                                        ValueAnimator animator) {
        // ArgbEvaluator blends each channel separately, so at fraction 0.5 every channel lies
        // halfway between the from and to colours.
        float fraction = (float) animator.getAnimatedValue();
        ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf((Integer)
            evaluator.evaluate(fraction, fromIconColor, toIconColor)));
        label.setTextColor((Integer) evaluator.evaluate(
            fraction, fromLabelColor, toLabelColor));
    }

    /**
     * Returns -1 until some tab has been selected.
     */
    public int getSelected() {
        return selectedIndex;
    }

    /**
     * Invoked only from clicks, never from selectTab.
     */
    public void setOnTabSelectedListener(OnTabSelectedListener l) {
        tabListener = l;
    }
}
