package fr.elnobex.naturapass.fragments.chasses;

import android.os.Bundle;

import fr.elnobex.naturapass.R;

/**
 * Who may write in the hunt discussion and who may read it (allow_add_chat / allow_show_chat),
 * on the same form as the publication step.
 */
public class CreateChasseFragmentStep1_2 extends CreateChasseFragmentStep1_1 {

    @Override
    protected void initValues() {
        etape_title_tv.setText(R.string.chasse_limit_chat_title);
        add_title_tv.setText(R.string.chasse_limit_chat_add);
        show_title_tv.setText(R.string.chasse_limit_chat_show);
        if (loungeObject != null) {
            allowAdd = loungeObject.getAllowAddChat();
            allowShow = loungeObject.getAllowshowChat();
        }
    }

    @Override
    protected void next() {
        if (isUpdateChasse) {
            updateLounge(loungeObject.getAccess(), loungeObject.getAllowAdd(), loungeObject.getAllowshow(), allowAdd, allowShow);
        } else {
            Bundle args = nextArguments();
            args.putInt("allow_add_discussion", allowAdd);
            args.putInt("allow_show_discussion", allowShow);
            showStep(new CreateChasseFragmentStep2(), args);
        }
    }
}
