/*
 * A dialog fragment whose content is set through setters before it is shown. The listeners,
 * message, title and text-button label are stored in fields and only applied in onCreateView, so
 * setters called after the view exists do not change it. Subclasses can override inflateView to
 * supply another layout, which must still contain the same view ids. Each button is wired and made
 * visible only when its listener was set. Clicks are routed through a wrapper so callbacks receive
 * this dialog together with the clicked view.
 */
package guess.song.music.pop.quiz.dialogs;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import cyrotro.song.music.pop.quiz.R;

public class GTSAlertDialog extends DialogFragment {

    private OnButtonClickListener positiveButtonClickListener;
    private OnButtonClickListener negativeButtonClickListener;
    private OnButtonClickListener textButtonClickListener;
    protected String message;
    /**
     * Zero means the layout's own text size is kept; see the check in onCreateView.
     */
    private int messageTextSize;
    protected String textButtonText;
    protected String title;

    private View view;
    private View okButton;
    private View cancelButton;
    private TextView textButtonView;
    private TextView titleTextView;
    private TextView messageTextView;

    public GTSAlertDialog() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Goes through the overridable hook, so a subclass can fill fields such as the message or
        // text button here, before they are read below.
        view = inflateView(inflater, container);
        okButton = view.findViewById(R.id.ok_button);
        cancelButton = view.findViewById(R.id.cancel_button);
        textButtonView = view.findViewById(R.id.text_button);


        // Both the label and the listener are needed, so setTextButtonListener alone does not show
        // the button unless a label was set earlier through setTextButton.
        if (textButtonText != null && textButtonClickListener != null) {
            textButtonView.setText(textButtonText);
            textButtonView.setVisibility(View.VISIBLE);
            textButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    textButtonClickListener.onClick(v);
                }
            });
        }

        if (positiveButtonClickListener != null) {
            okButton.setVisibility(View.VISIBLE);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    positiveButtonClickListener.onClick(v);
                }
            });
        }

        if (negativeButtonClickListener != null) {
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    negativeButtonClickListener.onClick(v);
                }
            });
        }

        titleTextView = view.findViewById(R.id.popupTitleTextView);
        messageTextView = view.findViewById(R.id.popupMessageTextView);
        // A null title leaves whatever text the layout defines.
        if (title != null)
            titleTextView.setText(title);

        // A null message clears the text, since TextView shows null as empty.
        if (messageTextView != null) {
            Log.w("GTS", "message=" + message);
            messageTextView.setText(message);
        }
        if (messageTextSize != 0) {
            messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, messageTextSize);
        }

        // Black with alpha 0 is fully transparent, so the default dialog window background is
        // hidden and only the inflated layout is drawn.
        ColorDrawable mDim = new ColorDrawable(Color.BLACK);
        mDim.setAlpha(0);
        getDialog().getWindow().setBackgroundDrawable(mDim);
        return view;
    }

    /**
     * Package-private hook; the default layout is dialog_popup, inflated without attaching so the
     * fragment can return it.
     */
    View inflateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.dialog_popup, container, false);
    }

    public void setPositiveButton(GTSAlertDialogButtonListener listener) {
        this.positiveButtonClickListener = new OnButtonClickListener(this, listener);
    }

    /**
     * Sets the label and the handler together, replacing any earlier ones.
     */
    public void setTextButton(String text, GTSAlertDialogButtonListener clickListener) {
        this.textButtonText = text;
        this.textButtonClickListener = new OnButtonClickListener(this, clickListener);
    }

    /**
     * Replaces only the handler and keeps any label already set.
     */
    public void setTextButtonListener(GTSAlertDialogButtonListener listener) {
        this.textButtonClickListener = new OnButtonClickListener(this, listener);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    /**
     * Adapts a GTSAlertDialogButtonListener to View.OnClickListener by passing along the owning
     * dialog, so a handler can dismiss or query the dialog it came from.
     */
    private static class OnButtonClickListener implements View.OnClickListener {

        final GTSAlertDialog gtsAlertDialog;
        private final GTSAlertDialogButtonListener onButtonClickedListener;

        private OnButtonClickListener(GTSAlertDialog gtsAlertDialog, GTSAlertDialogButtonListener listener) {
            this.onButtonClickedListener = listener;
            this.gtsAlertDialog = gtsAlertDialog;
        }

        @Override
        public void onClick(View view) {
            onButtonClickedListener.onClick(gtsAlertDialog, view);
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public interface GTSAlertDialogButtonListener {
        void onClick(GTSAlertDialog dialog, View view);
    }
}
