/*
 * Asks for the time of the start or end mark, typed as "mm:ss.mmm", "ss.mmm" or whole seconds,
 * and reports to the activity through onDialogResult(this, MP3Cutter.DIALOG_TIMING). The caller
 * reads isStart and result (milliseconds, -1 when cancelled) and dismisses the dialog. A start
 * after the end mark, an end before the start mark or a time past max (-1: no max) is refused
 * with a toast and the dialog stays open. The context must implement ActivityWithDialog.
 */
package com.tellavel.tools.mp3cutter.dlg;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tellavel.tools.mp3cutter.MP3Cutter;
import com.tellavel.tools.mp3cutter.R;
import com.tellavel.tools.mp3cutter.interfc.ActivityWithDialog;
import com.tellavel.tools.mp3cutter.others.Encoder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimingDialog extends Dialog {

    /**
     * Optional minutes, seconds, and up to three digits of fraction; the digit limits keep the
     * total within an int.
     */
    private static final Pattern TIME = Pattern.compile("(?:(\\d{1,4}):)?(\\d{1,6})(?:\\.(\\d{1,3}))?");

    public boolean isStart;
    public int result;

    private Context context;
    /**
     * The current marks and the duration in milliseconds; -1 when unset or unknown.
     */
    private int start;
    private int end;
    private int max;
    private EditText editTiming;

    public TimingDialog(Context _context, boolean _isStart, int _start, int _end, int _max) {
        super(_context);

        setTitle("MP3 Cutter");
        context = _context;
        isStart = _isStart;
        start = _start;
        end = _end;
        max = _max;
        result = -1;

        setContentView(R.layout.timing_dialog);

        TextView title = findViewById(R.id.text_timing_title);
        title.setText(context.getString(isStart ? R.string.marker_start : R.string.marker_end)
                + " (mm:ss.mmm)");

        // The mark being edited is shown as it stands, e.g. 65250 ms as "01:05.250".
        editTiming = findViewById(R.id.edit_timing);
        int current = isStart ? start : end;
        if (current >= 0)
            editTiming.setText(Encoder.convertToClock(current) + Encoder.getMilisecondOnly(current));

        Button btnOk = findViewById(R.id.btn_ok_timing);
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClick_OkButton();
            }
        });

        Button btnCancel = findViewById(R.id.btn_cancel_timing);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                result = -1;
                endDialog();
            }
        });
    }

    private void onClick_OkButton() {
        int t = parseTime(editTiming.getText().toString());
        if (t < 0) {
            Toast.makeText(context, "Type the time as mm:ss.mmm", Toast.LENGTH_SHORT).show();
            return;
        }
        if (max != -1 && t > max) {
            Toast.makeText(context, "The time is past the end of the file", Toast.LENGTH_SHORT).show();
            return;
        }
        if (isStart && end != -1 && t > end) {
            Toast.makeText(context, "The start can't be after the end", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isStart && start != -1 && t < start) {
            Toast.makeText(context, "The end can't be before the start", Toast.LENGTH_SHORT).show();
            return;
        }
        result = t;
        endDialog();
    }

    /**
     * Milliseconds of the typed time, or -1 when it does not match; e.g. "1:05.25" is 65250 and
     * "7" is 7000.
     */
    private static int parseTime(String s) {
        Matcher m = TIME.matcher(s.trim());
        if (!m.matches())
            return -1;
        int min = m.group(1) == null ? 0 : Integer.parseInt(m.group(1));
        int sec = Integer.parseInt(m.group(2));
        int ms = m.group(3) == null ? 0 : Integer.parseInt((m.group(3) + "00").substring(0, 3));
        return min * 60000 + sec * 1000 + ms;
    }

    /**
     * Only notifies the activity; the activity dismisses the dialog.
     */
    private void endDialog() {
        ((ActivityWithDialog) context).onDialogResult(this, MP3Cutter.DIALOG_TIMING);
    }
}
