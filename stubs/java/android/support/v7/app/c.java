package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's alert dialog under its shrunk name, which no registry
 * serves: just the builder calls the app makes, on the platform's AlertDialog.
 */
public class c extends AlertDialog {

    protected c(Context context) {
        super(context);
    }

    /** The parameters that the builder gathers. */
    public static class Params {
        public Context a;
        int title;
        View view;
        CharSequence message;
        DialogInterface.OnClickListener positiveListener;
        public CharSequence l;
        public DialogInterface.OnClickListener n;
        DialogInterface.OnCancelListener cancelListener;
    }

    /** The builder. */
    public static class a {
        public final Params a = new Params();

        public a(Context context) {
            a.a = context;
        }

        /** The title. */
        public a a(int titleId) {
            a.title = titleId;
            return this;
        }

        /** The content view. */
        public a a(View view) {
            a.view = view;
            return this;
        }

        /** The OK button's listener. */
        public a a(DialogInterface.OnClickListener listener) {
            a.positiveListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.cancelListener = listener;
            return this;
        }

        /** The message. */
        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        /** Creates the dialog. */
        public c a() {
            final c dialog = new c(a.a);
            if (a.title != 0) {
                dialog.setTitle(a.title);
            }
            if (a.view != null) {
                dialog.setView(a.view);
            }
            if (a.message != null) {
                dialog.setMessage(a.message);
            }
            dialog.setButton(BUTTON_POSITIVE, a.a.getText(android.R.string.ok), a.positiveListener);
            if (a.l != null) {
                dialog.setButton(BUTTON_NEGATIVE, a.l, a.n);
            }
            dialog.setOnCancelListener(a.cancelListener);
            return dialog;
        }
    }
}
