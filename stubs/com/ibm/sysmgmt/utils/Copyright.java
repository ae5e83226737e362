// Stand-in for the host's copyright marker annotation (systems-management host, com.ibm.sysmgmt.utils).
package com.ibm.sysmgmt.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface Copyright {
	String value();
}
