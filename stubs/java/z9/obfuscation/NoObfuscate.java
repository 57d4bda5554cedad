// Stand-in for the Z9 platform's class: keeps a class's names from the platform's obfuscator; here it only documents.
package z9.obfuscation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.CLASS)
public @interface NoObfuscate {
    NoObfuscateReason reason() default NoObfuscateReason.REFLECTION;
}
