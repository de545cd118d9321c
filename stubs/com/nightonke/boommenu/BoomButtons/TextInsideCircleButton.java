// Stand-in for BoomMenu's com.nightonke.boommenu.BoomButtons.TextInsideCircleButton (not served):
// a round button with its image above its text, both inside the circle, in its normal colour and
// its highlighted colour while pressed. Its Builder holds what BoomMenuButton.boom() shows.
package com.nightonke.boommenu.BoomButtons;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TextInsideCircleButton extends FrameLayout {

    private static final int DIAMETER_DP = 80;
    private static final int IMAGE_DP = 32;

    private TextInsideCircleButton(Context context) {
        super(context);
    }

    public static class Builder {

        private String normalText;
        private int textSize = 10;
        private int normalColorRes = 0;
        private int highlightedColorRes = 0;
        private int normalImageRes = 0;
        private OnBMClickListener listener;

        public Builder normalText(String normalText) {
            this.normalText = normalText;
            return this;
        }

        /** In sp. */
        public Builder textSize(int textSize) {
            this.textSize = textSize;
            return this;
        }

        public Builder normalColorRes(int normalColorRes) {
            this.normalColorRes = normalColorRes;
            return this;
        }

        public Builder highlightedColorRes(int highlightedColorRes) {
            this.highlightedColorRes = highlightedColorRes;
            return this;
        }

        public Builder normalImageRes(int normalImageRes) {
            this.normalImageRes = normalImageRes;
            return this;
        }

        public Builder listener(OnBMClickListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The button for BoomMenuButton. A click tells menuListener, then this builder's listener,
         * the button's index.
         */
        public TextInsideCircleButton build(Context context, final int index,
                                            final OnBMClickListener menuListener) {
            float density = context.getResources().getDisplayMetrics().density;
            TextInsideCircleButton button = new TextInsideCircleButton(context);

            int normalColor = normalColorRes != 0
                    ? context.getResources().getColor(normalColorRes) : Color.GRAY;
            int highlightedColor = highlightedColorRes != 0
                    ? context.getResources().getColor(highlightedColorRes) : Color.DKGRAY;
            StateListDrawable circle = new StateListDrawable();
            circle.addState(new int[]{android.R.attr.state_pressed}, oval(highlightedColor));
            circle.addState(new int[]{}, oval(normalColor));
            button.setBackgroundDrawable(circle);

            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setGravity(Gravity.CENTER);
            if (normalImageRes != 0) {
                ImageView image = new ImageView(context);
                image.setImageResource(normalImageRes);
                int imageSize = Math.round(IMAGE_DP * density);
                content.addView(image, new LinearLayout.LayoutParams(imageSize, imageSize));
            }
            if (normalText != null) {
                TextView text = new TextView(context);
                text.setText(normalText);
                text.setTextSize(textSize);
                text.setTextColor(Color.WHITE);
                text.setGravity(Gravity.CENTER);
                text.setSingleLine(true);
                content.addView(text, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            button.addView(content, new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

            int diameter = Math.round(DIAMETER_DP * density);
            button.setLayoutParams(new LinearLayout.LayoutParams(diameter, diameter));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menuListener.onBoomButtonClick(index);
                    if (listener != null) {
                        listener.onBoomButtonClick(index);
                    }
                }
            });
            return button;
        }

        private static GradientDrawable oval(int color) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(color);
            return drawable;
        }
    }
}
