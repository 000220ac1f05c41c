/*
 * Declares an empty public class with no fields or methods.
 */
package com.pellatra.guanzhang.view;

public class X5WebViewDataBase {

}
