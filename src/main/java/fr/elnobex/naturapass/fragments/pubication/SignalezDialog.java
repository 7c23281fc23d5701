/*
 * Dialog where the user types a report. Valider passes the typed text to the SignalezListener and
 * closes; the close and Annuler controls only close. The header colour is picked from the from
 * value, and the width is set to 95 percent of the screen width.
 */
package fr.elnobex.naturapass.fragments.pubication;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.fragments.carte.BaseDialog;

public class SignalezDialog extends BaseDialog implements View.OnClickListener {


    private TextView title_dialog, annuler_bottom_tv, valider_bottom_tv;
    private RelativeLayout valider_layout, annuler_layout, llRoot, rlClose;
    private RelativeLayout rl_top;
    private EditText etContent;
    private SignalezListener listener;
    private int from;

    public interface SignalezListener {
        void postData(String content);
    }

    public SignalezDialog(Context context, SignalezListener listener, int from) {
        super(context);
        this.listener = listener;
        this.from = from;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, because Android rejects window features requested after
        // content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.signalez_dialog);

        llRoot = (RelativeLayout) findViewById(R.id.root);
        title_dialog = (TextView) findViewById(R.id.title_dialog);
        rlClose = (RelativeLayout) findViewById(R.id.close);
        annuler_bottom_tv = (TextView) findViewById(R.id.annuler_bottom_tv);
        valider_bottom_tv = (TextView) findViewById(R.id.valider_bottom_tv);
        etContent = (EditText) findViewById(R.id.signaler_content);
        annuler_layout = (RelativeLayout) findViewById(R.id.annuler_layout);
        valider_layout = (RelativeLayout) findViewById(R.id.valider_layout);
        rl_top = (RelativeLayout) findViewById(R.id.top);

        rlClose.setOnClickListener(this);
        valider_layout.setOnClickListener(this);
        annuler_layout.setOnClickListener(this);
        overrideFonts(llRoot);

        annuler_bottom_tv.setTypeface(helevita_bold);
        title_dialog.setTypeface(helevita_bold);
        valider_bottom_tv.setTypeface(helevita_bold);

        int color;
        // FROM_GROUP and FROM_CHASSE get their own header colours; any other value uses the wall
        // action bar colour.
        switch (from) {
            case NPConstants.FROM_GROUP:
                color = mContext.getResources().getColor(R.color.group_actionbar);
                break;
            case NPConstants.FROM_CHASSE:
                color = mContext.getResources().getColor(R.color.chasse_actionbar);
                break;
            default:
                color = mContext.getResources().getColor(R.color.mur_actionbar_background);
                break;
        }
        rl_top.setBackgroundColor(color);
        setSizeforDialog();
    }

    public void setSizeforDialog() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((MainActivity) mContext).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        // Copying the current attributes first means only the width changes.
        lp.copyFrom(getWindow().getAttributes());
        // Multiplies before dividing so integer division keeps precision; for example, 1080 pixels
        // gives 1026.
        lp.width = (displaymetrics.widthPixels * 95) / 100;
        getWindow().setAttributes(lp);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                dismiss();
                break;
            case R.id.annuler_layout:
                dismiss();
                break;
            case R.id.valider_layout:
                // The text is passed as typed, possibly empty, and the dialog closes only after
                // the listener returns; listener must not be null.
                listener.postData(etContent.getText().toString());
                dismiss();
                break;
            default:
                break;
        }
    }
}
