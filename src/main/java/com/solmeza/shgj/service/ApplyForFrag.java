/*
 * Collects a shop application (name, phone, email and address) and posts it to the server. onClick
 * checks the fields in a fixed order and reports only the first problem it finds. Only when every
 * check passes does it call openUrl, and onConnComplete then shows a success message and leaves
 * the screen.
 */
package com.solmeza.shgj.service;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.util.EmailValidator;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

public class ApplyForFrag extends BaseNetFragment implements View.OnClickListener {

    private EditText etName;
    private EditText etAddress;
    private EditText etPhoneNum;
    private EditText etMailbox;

    @Override
    public void onConnComplete(String response, int type, Object... args) {
        // Any completed response counts as success; the screen is then closed through the same
        // path as the title bar's back button.
        sendMessage(null, "申请成功!", null, 94208);
        onLeftClickListener();
    }

    @Override
    public int setContentView() {
        return R.layout.lay_apply_for;
    }

    @Override
    public void initView() {
        etName = (EditText) findViewById(R.id.et_name);
        etAddress = (EditText) findViewById(R.id.et_address);
        etPhoneNum = (EditText) findViewById(R.id.et_phone_num);
        etMailbox = (EditText) findViewById(R.id.et_mailbox);
    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        setFlexTitle("申请开店");
        setOnFlexibleClickListener();
        compatTextSize(new TextView[]{etName, etAddress, etPhoneNum, etMailbox});
        mCompatible.setHeights(new int[]{R.id.lin_name, R.id.lin_phone_num, R.id.lin_mailbox, R.id.lin_address}, 180);
        setOnClick(this, new int[]{R.id.tv_apply_for});
    }

    @Override
    public void onClick(View v) {
        // Checks run in the order name, phone, email, address, so only the first failing field is
        // reported.
        if (isEmpty(etName.getText())) {
            sendMessage(null, "请输入姓名!", null, 94208);
        } else if (isEmpty(etPhoneNum.getText())) {
            sendMessage(null, "请输入电话!", null, 94208);
        } else if (!isEmpty(etMailbox.getText()) && EmailValidator.isValid(etMailbox.getText().toString())) {
            if (isEmpty(etAddress.getText())) {
                sendMessage(null, "请输入地址!", null, 94208);
            } else {
                // Field values are sent as entered, without trimming, under the keys linkman,
                // mail, mobile and address.
                openUrl(Globals.Session.sessionId + "/shop/Apply/apply",
                        new ParamMap(new String[]{"sess_id", "linkman", "mail", "mobile", "address"},
                                new String[]{getSessId(), etName.getText().toString(), etMailbox.getText().toString(),
                                etPhoneNum.getText().toString(), etAddress.getText().toString()}));
            }
        } else {
            sendMessage(null, "请输入有效的邮箱!", null, 94208);
        }
    }
}
