// Stand-in for Weex's @JSMethod (uni-app runtime, not served): marks a method JS may call.
package com.taobao.weex.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface JSMethod {
	boolean uiThread() default true;
}
