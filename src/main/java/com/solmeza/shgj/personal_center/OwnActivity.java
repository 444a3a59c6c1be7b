/*
 * Host activity for personal-center screens; adds nothing to ServiceActivity.
 */
package com.solmeza.shgj.personal_center;

import com.solmeza.shgj.service.ServiceActivity;

public class OwnActivity extends ServiceActivity {

}
