package com.si.dreamland.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.si.dreamland.R;

/**
 * The app's dialogs. createDialog and showExerciseResultDialog show the dialog that they return;
 * showProgressDialog and showImageDialog leave that to the caller.
 */
public class DialogUtils {

    public static String getNoInetForYoutubeMsg(Context context) {
        return context.getString(R.string.no_inet_for_youtube);
    }

    public static Dialog showProgressDialog(Context context, int titleRes, int messageRes, boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(titleRes);
        dialog.setMessage(context.getText(messageRes));
        dialog.setIndeterminate(true);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    /**
     * A dialog that shows the exercise's result text; the caller dismisses it.
     */
    public static Dialog showExerciseResultDialog(Activity activity, String text) {
        Dialog dialog = createBaseDialog(activity, R.layout.dialog_exercise_result);
        ((TextView) dialog.findViewById(R.id.dialog_text)).setText(text);
        dialog.show();
        return dialog;
    }

    /**
     * A list dialog: a title, a message and the items in the ListView R.id.actionList, whose
     * clicks go to the listener.
     */
    public static Dialog createDialog(Context context, String title, String message, String[] items,
                                      AdapterView.OnItemClickListener listener) {
        Dialog dialog = createBaseDialog(context, R.layout.dialog_list);
        ((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);
        TextView messageView = (TextView) dialog.findViewById(R.id.dialog_message);
        messageView.setText(message);
        messageView.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
        ListView list = (ListView) dialog.findViewById(R.id.actionList);
        list.setAdapter(new ArrayAdapter<String>(context, R.layout.item_dialog_action, items));
        list.setOnItemClickListener(listener);
        dialog.show();
        return dialog;
    }

    /**
     * A dialog that shows one picture. The third argument is not used.
     */
    public static Dialog showImageDialog(Activity activity, int drawableRes, Object unused) {
        Dialog dialog = createBaseDialog(activity, R.layout.dialog_image);
        ((ImageView) dialog.findViewById(R.id.dialog_image)).setImageResource(drawableRes);
        return dialog;
    }

    private static Dialog createBaseDialog(Context context, int layoutRes) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutRes);
        dialog.setCancelable(true);
        return dialog;
    }
}
