/*
 * Edits the user's signature in the text box inherited from FeedBackFrag. The box is prefilled
 * from the "s_signature" argument, or shows a hint if that is empty. The right-hand save button
 * uploads the text, and the response shows a success message and reports result 13 with RESULT_OK.
 */
package com.solmeza.shgj.personal_center;

import android.app.Activity;
import android.os.Bundle;

import com.bellebex.ultimatefram.net.ParamMap;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

/**
 * 个性签名
 */
public class SignatureFrag extends FeedBackFrag {
    @Override
    public void initEvent(Bundle saveInstanceState) {
        super.initEvent(saveInstanceState);
        setFlexTitle(R.string.text_individuality_signature);
        setFlexRightText(R.string.text_save);
        // getArguments() must return a non-null Bundle, so callers have to pass arguments.
        String signature = getArguments().getString("s_signature");
        if (!isEmpty(signature))
            editText.setText(signature);
        else
            editText.setHint("请输入个性签名!");
    }

    @Override
    public void onConnComplete(String method, int requestCode, Object[] obj) {
        sendMessage(null, getString(R.string.text_publish_success), null, 94208);
        setResult(13, Activity.RESULT_OK, null);
    }

    @Override
    public void onRightClickListener() {
        openUrl(Globals.Session.sessionId + "/user/myinfo/upSignature", new ParamMap(new String[]{"sess_id",
                "signature"}, new String[]{getSessId(), editText.getText().toString()}));
    }
}
