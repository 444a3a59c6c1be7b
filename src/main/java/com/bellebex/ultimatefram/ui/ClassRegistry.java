/*
 * Holds two process-wide static Class references, entryClass and singleClass, which can be set
 * through the setters or through the public fields directly.
 */
package com.bellebex.ultimatefram.ui;

/**
 * ## 存放反射类的注册中心  
 */
public class ClassRegistry {
	public static Class singleClass;
	public static Class entryClass;

	/** 设置入口跳转类 */
	public static void setEntryClass(Class entryClass){
		ClassRegistry.entryClass = entryClass;
	}

	/** 设置单例跳转类 */
	public static void setSingleClass(Class singleClass){
		ClassRegistry.singleClass = singleClass;
	}

}
