// Stand-in for the Weex host's module base class, which can't be had here; the module uses none of its members.
package com.taobao.weex.common;

public abstract class WXModule {
}
