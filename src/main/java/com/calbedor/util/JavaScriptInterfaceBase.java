package com.calbedor.util;

/**
 * Base of the objects a WebView exposes to page scripts (addJavascriptInterface); subclasses add
 * the methods the pages call.
 */
public class JavaScriptInterfaceBase {
}
