package com.lorvotor.shareplus.reporter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation specifies report elements.
 * @see ReportField
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ReportFields 
{
	/**
	 * @see ReportField
	 * @return {@link ReportField};
	 */
	ReportField[] fields() default {};
}
