/*
 * Shows two fixed rows, each with a time label, a millisecond label and left and right buttons, as
 * a two-item list. All views are inflated and wired once in the constructor; afterwards the grid
 * only reads them through getView, and callers change them through setData, getButton, getTextView
 * and animateTextView. Row 0 is tinted green and row 1 red. Every row argument is used directly as
 * an array index, so only 0 and 1 are valid.
 */
package com.tellavel.tools.mp3cutter.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.widget.ImageViewCompat;

import com.tellavel.tools.mp3cutter.R;
import com.tellavel.tools.mp3cutter.others.Encoder;

public class GridCellAdapter extends ArrayAdapter{
    private Context context;
    /**
     * Parallel arrays indexed by row; slot i of each array belongs to the view inflated into
     * cell[i].
     */
    private View[] cell;
    private TextView[] textMarkPos, textMarkPosMs;
    private ImageButton[] btnLeft, btnRight;

    public GridCellAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.context = context;

        cell = new View[2];
        btnLeft = new ImageButton[2];
        btnRight = new ImageButton[2];
        textMarkPos = new TextView[2];
        textMarkPosMs = new TextView[2];

        LayoutInflater layoutInflater;

        // The context is cast to Activity to reach its inflater, so constructing this adapter with
        // a non-Activity context throws ClassCastException.
        layoutInflater = ((Activity) this.context).getLayoutInflater();
        cell[0] = layoutInflater.inflate(R.layout.grid_cell, null);
        btnLeft[0] = (ImageButton) cell[0].findViewById(R.id.btn_left);
        btnRight[0] = (ImageButton) cell[0].findViewById(R.id.btn_right);
        textMarkPos[0] = (TextView) cell[0].findViewById(R.id.text_mark_pos);
        textMarkPosMs[0] = (TextView) cell[0].findViewById(R.id.text_mark_pos_ms);
        ColorStateList tint = AppCompatResources.getColorStateList(context, R.color.green);
        ImageViewCompat.setImageTintList(btnLeft[0], tint);
        ImageViewCompat.setImageTintList(btnRight[0], tint);
        // Placeholder text shown until a position is set; setData(row, -1) restores the same text.
        textMarkPos[0].setText("--:--");
        textMarkPosMs[0].setText(".---");

        layoutInflater = ((Activity) this.context).getLayoutInflater();
        cell[1] = layoutInflater.inflate(R.layout.grid_cell, null);
        btnLeft[1] = (ImageButton) cell[1].findViewById(R.id.btn_left);
        btnRight[1] = (ImageButton) cell[1].findViewById(R.id.btn_right);
        textMarkPos[1] = (TextView) cell[1].findViewById(R.id.text_mark_pos);
        textMarkPosMs[1] = (TextView) cell[1].findViewById(R.id.text_mark_pos_ms);
        tint = AppCompatResources.getColorStateList(context, R.color.red);
        ImageViewCompat.setImageTintList(btnLeft[1], tint);
        ImageViewCompat.setImageTintList(btnRight[1], tint);
        textMarkPos[1].setText("--:--");
        textMarkPosMs[1].setText(".---");


    }

    /**
     * Needs an array of at least two values: data[0] fills row 0 and data[1] fills row 1, each
     * split by Encoder into a clock part and a millisecond part.
     */
    public void setData(int[] data) {
        textMarkPos[0].setText(Encoder.convertToClock(data[0]));
        textMarkPos[1].setText(Encoder.convertToClock(data[1]));
        textMarkPosMs[0].setText(Encoder.getMilisecondOnly(data[0]));
        textMarkPosMs[1].setText(Encoder.getMilisecondOnly(data[1]));
    }

    public void setData(int row, int val) {
        // -1 means the row has no position and brings back the placeholder; any other value is
        // formatted by Encoder.
        if (val == -1) {
            textMarkPos[row].setText("--:--");
            textMarkPosMs[row].setText(".---");
        } else {
            textMarkPos[row].setText(Encoder.convertToClock(val));
            textMarkPosMs[row].setText(Encoder.getMilisecondOnly(val));
        }
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Returns the prebuilt cell and ignores convertView, so the same two view objects are
        // shown every time the grid asks for them.
        return cell[position];
    }

    @Override
    public int getCount() {
        // Fixed at 2 because the constructor never adds items to the ArrayAdapter's own list.
        return 2;
    }

    public ImageButton getButton(int row, boolean left) {
        // Hands out the live button so the caller can attach listeners; a row other than 0 or 1
        // throws ArrayIndexOutOfBoundsException.
        if (left) return btnLeft[row];
        else return btnRight[row];
    }

    public TextView getTextView(int row) {
        return textMarkPos[row];
    }

    /**
     * Blinks the given row between half and full opacity, tinting it red for row 1 and green
     * otherwise while it runs.
     */
    public void animateTextView(final int row) {
        Animation anim = new AlphaAnimation(0.5f, 1.0f);
        anim.setDuration(150); //You can manage the time of the blink with this parameter
        anim.setStartOffset(10);
        anim.setRepeatMode(Animation.REVERSE);
        // Ten repeats give eleven passes of 150 ms each, so the blink lasts about 1.65 s plus the
        // 10 ms start offset.
        anim.setRepeatCount(10);
        textMarkPos[row].startAnimation(anim);
        textMarkPosMs[row].startAnimation(anim);
        final int color;
        if (row == 1) color = Color.RED;
        else color = Color.GREEN;

        // The listener is attached after startAnimation, which still works because a view
        // animation only begins on the next drawing pass.
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                textMarkPos[row].setTextColor(color);
                textMarkPosMs[row].setTextColor(color);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // At the end, fixed colours are set (black for the time, grey 120,120,120 for
                // milliseconds) instead of whatever colours the labels had before.
                textMarkPos[row].setTextColor(Color.BLACK);
                textMarkPosMs[row].setTextColor(Color.rgb(120,120,120));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }


}
