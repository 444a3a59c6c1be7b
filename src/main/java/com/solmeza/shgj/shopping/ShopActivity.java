package com.solmeza.shgj.shopping;

import com.solmeza.shgj.service.ServiceActivity;

/**
 * 【商场】
 */
public class ShopActivity extends ServiceActivity {
}
