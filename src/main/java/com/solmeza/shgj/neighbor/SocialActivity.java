package com.solmeza.shgj.neighbor;

import com.solmeza.shgj.service.ServiceActivity;

/**
 * 邻里Activity
 */
public class SocialActivity extends ServiceActivity {
}
