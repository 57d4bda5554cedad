package z9.drivers.allegion.engage;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Associate a REST method with a method that invokes it.
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface RestMethod 
{
    /**
     * @return REST method to use when calling this method. Blank by default.
     */
    public String value() default "";
    
    /**
     * @return Type of REST method to use when calling this method. 
     */
    public RestOp op() default RestOp.GET;
}
