package com.ml.cloudeye.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.ml.cloudeye.R;

/**
 * An on/off switch; a tap toggles it. Placeholder look: a solid block, blue when on and grey
 * when off.
 */
public class SwitchButton extends CompoundButton {

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        StateListDrawable look = new StateListDrawable();
        look.addState(new int[]{android.R.attr.state_checked},
                new ColorDrawable(context.getResources().getColor(R.color.lan)));
        look.addState(new int[0], new ColorDrawable(context.getResources().getColor(R.color.hei_m)));
        setBackground(look);
        setClickable(true);
    }
}
