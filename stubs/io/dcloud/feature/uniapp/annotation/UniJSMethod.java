// Stand-in for uni-app's @UniJSMethod (DCloud's SDK, not served): marks a method JS may call.
package io.dcloud.feature.uniapp.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface UniJSMethod {
	boolean uiThread() default true;
}
