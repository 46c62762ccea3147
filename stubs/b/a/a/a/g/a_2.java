// Part of the replacement for a dialog library under shrunk names (not served): a message dialog (title, message, positive button) whose button reports its request code to the hosting activity's listener.
package b.a.a.a.g;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import b.a.a.a.h.f_2;

public class a_2 extends DialogFragment {
    public static d_2 a(Context context, FragmentManager fragmentManager) {
        return new d_2(context, fragmentManager);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getCharSequence("title"))
                .setMessage(args.getCharSequence("message"))
                .setPositiveButton(args.getCharSequence("positive"), (dialog, which) -> {
                    if (getActivity() instanceof f_2) {
                        ((f_2) getActivity()).c(args.getInt("requestCode"));
                    }
                })
                .create();
    }

    public static class d_2 implements b.a.a.a.f.a_2 {
        private final Context context;
        private final FragmentManager fragmentManager;
        private final Bundle args = new Bundle();

        d_2(Context context, FragmentManager fragmentManager) {
            this.context = context;
            this.fragmentManager = fragmentManager;
        }

        public void b(String title) {
            args.putCharSequence("title", title);
        }

        public void d(int titleResId) {
            args.putCharSequence("title", context.getText(titleResId));
        }

        public void a(String message) {
            args.putCharSequence("message", message);
        }

        public void b(int messageResId) {
            args.putCharSequence("message", context.getText(messageResId));
        }

        public void c(int positiveTextResId) {
            args.putCharSequence("positive", context.getText(positiveTextResId));
        }

        public void a(int requestCode) {
            args.putInt("requestCode", requestCode);
        }

        @Override
        public void c() {
            a_2 dialog = new a_2();
            dialog.setArguments(args);
            dialog.show(fragmentManager, "message_dialog");
        }
    }
}
